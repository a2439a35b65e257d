/*
 * Builds the page thumbnail strip of a PageSliderView off the UI thread, then hands the finished
 * rows to the UI thread. run() groups the issue's pages into PageSliderPagesRowPair views and
 * binds each one to the slider's model, zip file and section map. It then posts a runnable that
 * swaps them into pagesScroller, wires one shared click listener and sets scrollRequested. It may
 * also create the slider's single high-quality thumbnail task and arm renderTimeout, which submits
 * that task 15 s later. Each step re-checks isUnavailable(), because the slider can be torn down
 * while this runs, and rows that never reach the UI get clearItems().
 */
package com.evsanor.pressreader.android.pageslider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.graphics.ImageResize;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;

import ep.odyssey.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class LoadRowPairsTask extends TaskExecutor.Task {

    /**
     * Slider whose model, handler and scrollers this task reads and writes from its worker thread.
     */
    final PageSliderView pageSliderView;

    public LoadRowPairsTask(PageSliderView pageSliderView, String name) {
        super(name);

        this.pageSliderView = pageSliderView;
    }

    @Override
    public void run() {

        // Shared by every page row. A tap makes that page current, scrolls the slider to it and
        // hides the pages strip; the listener is notified only when the page actually changed.
        final View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final PageSliderPagesRow row = (PageSliderPagesRow) v;

                // A tap counts as activity, so the 7 s auto-hide countdown restarts before the
                // page changes.
                pageSliderView.scheduleAutoHide(7000);

                // Captured before currentPage is replaced, so the change test in the finally block
                // still compares against the old page.
                final int currentPageNum = pageSliderView.getCurrentPage().pageNumber;

                try {
                    pageSliderView.currentPage = row.pageItem;

                    if (currentPageNum != row.pageItem.pageNumber) {
                        pageSliderView.pageModel.library.setCurrentPage(row.pageItem.pageNumber);
                    }

                    pageSliderView.touchedView = pageSliderView.pagesScroller.scrollView;
                    pageSliderView.scrollToCurrentPage(false);
                    pageSliderView.setSliderShown(false, false);
                } finally {
                    if (currentPageNum != row.pageItem.pageNumber) {
                        pageSliderView.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pageSliderView.listener != null)
                                    pageSliderView.listener.onScrollEnd();
                            }
                        }, 50);
                    }
                }
            }
        };

        // Owned by this task until success is set. After the post, the UI runnable adds the pairs
        // and then clears the list; otherwise the finally block releases them.
        final ArrayList<PageSliderPagesRowPair> rowPairs = new ArrayList<PageSliderPagesRowPair>();

        boolean success = false;

        try {
            List<Page> pages;

            try {
                final Hashtable<Integer, List<Page>> sectionMap = pageSliderView.buildSectionMap();

                if (!pageSliderView.isUnavailable()) {
                    final Page currentPage = pageSliderView.getCurrentPage();
                    pages = pageSliderView.pageModel.getPages(true);

                    // Each iteration makes one pair, and page 1 always stands alone. When a page
                    // gets a partner, the index skips one extra entry so the partner is not given
                    // a pair of its own. With pages listed 1 to 5 and each nextPage() returning
                    // the following page, the pairs are (1), (2,3), (4,5).
                    for (int i = 0; i < pages.size() && !pageSliderView.isUnavailable(); i++) {
                        final Page anotherPage = pages.get(i);
                        Page nextPage = (anotherPage.pageNumber != 1 ? anotherPage.nextPage() : null);

                        final PageSliderPagesRowPair pair = new PageSliderPagesRowPair(PressReaderApplication.instance, null);

                        // In reversed mode, an even page whose number equals the page count is
                        // shown without a partner; with 8 pages, page 8 gets its own pair.
                        if (pageSliderView.pageModel.reversed && anotherPage.pageNumber == pages.size() && anotherPage.pageNumber % 2 == 0) {
                            nextPage = null;
                        }

                        if (!pageSliderView.isUnavailable())
                            pair.bind(pageSliderView, pageSliderView.pageModel.library, pageSliderView.zipFile, sectionMap, anotherPage, nextPage, currentPage);

                        rowPairs.add(pair);

                        if (nextPage != null) {
                            i++;
                        }
                    }

                    if (!pageSliderView.isUnavailable()) {

                        // Set before posting because from here the posted runnable owns rowPairs,
                        // and the finally block must not clear items the UI is about to attach.
                        success = true;

                        // View changes happen on the handler's thread. The old rows are removed
                        // first so the strip never holds two sets.
                        pageSliderView.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageSliderView.pagesScroller.scrollViewChild.removeAllViews();
                                for (final PageSliderPagesRowPair pair : rowPairs) {
                                    pair.pagesRow.setOnClickListener(rowClickListener);
                                    pair.pagesRowNext.setOnClickListener(rowClickListener);
                                    pageSliderView.pagesScroller.scrollViewChild.addView(pair);
                                }
                                rowPairs.clear();

                                // Until this is true, setSliderShown refuses to show the pages
                                // strip and onPagesScrolled skips its label and thumbnail work.
                                pageSliderView.scrollRequested = true;

                                pageSliderView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    if (!pageSliderView.isUnavailable())

                    {
                        // At most one high-quality task is created per slider, and only when the
                        // image resize library or PDF rendering is available.
                        if ((ImageResize.libraryLoaded || PdfDocument.IS_SUPPORTED) && pageSliderView.m_HighQualityRenderTask == null) {
                            pageSliderView.m_HighQualityRenderTask = new TaskExecutor.Task("PageSlider mHighQualityRenderTask") {
                                @Override
                                public void run() {
                                    // Thumbnail height in pixels; the same height keys both the
                                    // high-quality and the low-quality thumbnail files.
                                    final int height = PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height);

                                    for (int i = 0; i < pages.size() && !pageSliderView.isUnavailable(); i++) {

                                        final Page page = pages.get(i);

                                        final File highQualityFile = pageSliderView.pageModel.library.getThumbnail(true, page.pageNumber, 0, height);

                                        // Pages whose high-quality file already exists are
                                        // skipped, so a rerun only renders what is missing.
                                        // Cancellation and teardown are re-checked for each page.
                                        if (!cancelled.get() && !highQualityFile.exists() && !pageSliderView.isUnavailable()) {

                                            final PageBitmapLoader.RenderSettings renderSettings = new PageBitmapLoader.RenderSettings();
                                            renderSettings.resizeEnabled = true;
                                            renderSettings.document = pageSliderView.getPdfDocument();
                                            renderSettings.decodeOptions = new BitmapFactory.Options();

                                            // RGB_565 stores 2 bytes per pixel instead of the 4 of
                                            // ARGB_8888, halving each decoded bitmap.
                                            renderSettings.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                                            if (!cancelled.get() && !pageSliderView.isUnavailable()) {

                                                PageBitmapLoader.renderPage(highQualityFile, pageSliderView.pageModel.library,
                                                        page.pageNumber, pageSliderView.zipFile, 0, height, renderSettings);

                                                // After rendering, the low-quality thumbnail of the
                                                // same page and height is deleted. pageModel is
                                                // re-checked because it is a public field that can
                                                // be cleared during rendering.
                                                if (pageSliderView.pageModel != null) {

                                                    final File lqSrc = pageSliderView.pageModel.library.getThumbnail(false, page.pageNumber, 0, height);
                                                    if (lqSrc != null && lqSrc.exists())
                                                        lqSrc.delete();

                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            // Removing any pending renderTimeout first keeps a single submission
                            // queued, 15 s from now.
                            pageSliderView.handler.removeCallbacks(pageSliderView.renderTimeout);
                            pageSliderView.handler.postDelayed(pageSliderView.renderTimeout, 15000);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } finally {
            // Releases the thumbnails of pairs that were built but never handed to the UI.
            if (!success) {
                for (final PageSliderPagesRowPair pair : rowPairs) {
                    pair.clearItems();
                }

                rowPairs.clear();
            }
        }
    }
}
