/*
 * Shows a two-strip page navigator: a strip of section titles (sectionScroller), filled by
 * populateSections(), and a strip of page thumbnail pairs (pagesScroller), filled by
 * LoadRowPairsTask. A user scroll of either strip scrolls the other proportionally. Scrolling the
 * pages strip also loads nearby thumbnails on m_BackgroundRunner, releases distant ones and keeps
 * a floating section label in step. setSliderShown() slides the pages strip, or the whole view, in
 * and out, and a 7 s auto-hide timer, restarted on scrolls and taps, hides it again. Page changes
 * go to pageModel.library and are reported to listener, and scrollRequested keeps the pages strip
 * closed until its rows exist.
 */
package com.evsanor.pressreader.android.pageslider;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.util.KeyCodeMapper;
import com.evsanor.pressreader.android.view.CornerDrawables;

import ep.odyssey.ImageLoader;
import ep.odyssey.PdfDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

public class PageSliderView extends FrameLayout {

    /**
     * Callbacks to the host: onScrollEnd after the current page changes, onVisibilityChanged
     * before each show or hide, onConfirm on Enter, Escape, Up or Down, and onChangeViewMode from
     * the view-mode button.
     */
    public interface PageSliderListener {
        public void onScrollEnd();

        public void onVisibilityChanged(boolean isShown);

        void onConfirm();

        void onChangeViewMode();
    }

    public final PageSliderScrollViewLayout sectionScroller;
    public final PageSliderScrollViewLayout pagesScroller;
    /**
     * Bound to the looper of the thread that constructs the view; background tasks and the
     * auto-hide timer post their view changes through it.
     */
    public Handler handler = new Handler();

    public PageSliderListener listener;
    public Issue pageModel;
    /**
     * Cached current page. getCurrentPage() fills it from the library when it is null, and taps
     * set it directly.
     */
    public Page currentPage;
    public ImageLoader documentHolder;
    public ZipFile zipFile;
    /**
     * Strip the user last touched. Only a scroll of that strip drives the other, which stops the
     * two scroll listeners from feeding each other. scrollToCurrentPage() clears it so its own
     * scrolls are not mirrored.
     */
    public View touchedView;
    /**
     * Set on the UI thread once LoadRowPairsTask has put the rows into the pages strip.
     */
    boolean scrollRequested;
    /**
     * Created at most once by LoadRowPairsTask and submitted by renderTimeout.
     */
    public TaskExecutor.Task m_HighQualityRenderTask;
    private ObjectAnimator slideAnimator;
    /**
     * Wall-clock time at which the pending auto-hide fires, or 0 when none is pending.
     */
    public long autoHideAt;
    private Timer autoHideTimer;
    private final int textPadding;
    private final int sectionPadding;
    /**
     * Runs thumbnail loading and high-quality rendering off the UI thread.
     */
    public final TaskExecutor m_BackgroundRunner = new TaskExecutor(
            "PageSliderView",
            newBackgroundPool());

    /**
     * Fixed pool of CORE_COUNT threads with an unbounded queue, so extra tasks wait rather than
     * add threads. allowCoreThreadTimeOut lets even core threads exit after 1 s idle, so an idle
     * slider holds no threads.
     */
    private static ThreadPoolExecutor newBackgroundPool() {
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(TaskExecutor.CORE_COUNT,
                TaskExecutor.CORE_COUNT,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new TaskExecutor.NamedThreadFactory("PageSliderView")
        );
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private boolean layoutDone;

    private final View viewModeButton;

    /**
     * Volatile because background tasks poll it through isUnavailable() to stop early.
     */
    public volatile boolean unavailable;

    /**
     * Submits the high-quality render task unless the hosting Activity is finishing; getContext()
     * must be an Activity, or the cast throws.
     */
    public final Runnable renderTimeout = new Runnable() {
        @Override
        public void run() {
            if (m_HighQualityRenderTask != null && m_BackgroundRunner != null)
                if (((Activity) getContext()).isFinishing() == false) {
                    m_BackgroundRunner.submit(m_HighQualityRenderTask);
                }
        }
    };

    @SuppressWarnings("deprecation")
    public PageSliderView(final Context context, final AttributeSet attr) {

        super(context, attr);

        setFocusable(true);

        final Resources res = context.getResources();

        sectionPadding = res.getDimensionPixelSize(R.dimen.slider_item_padding);
        textPadding = res.getDimensionPixelSize(R.dimen.slider_item_padding_text);

        // Inflates the children into this view; every findViewById below depends on these ids
        // being in the layout.
        LayoutInflater.from(context).inflate(R.layout.page_slider, this);

        final CornerDrawables cornerDrawables = new CornerDrawables(PressReaderApplication.instance.getResources().getColor(R.color.sort_selected_bg));
        findViewById(R.id.imgReplicaViewMode).setBackgroundDrawable(cornerDrawables.leftCorners);

        final ImageView prevButton = (ImageView) findViewById(R.id.btnPageSliderPrev);
        final ImageView nextButton = (ImageView) findViewById(R.id.btnPageSliderNext);

        viewModeButton = findViewById(R.id.sliderViewSwitch);
        viewModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null && getVisibility() == View.VISIBLE) {
                    listener.onChangeViewMode();
                }
            }
        });

        sectionScroller = (PageSliderScrollViewLayout) findViewById(R.id.pageSliderSectionView);
        pagesScroller = (PageSliderScrollViewLayout) findViewById(R.id.pageSliderPages);


        // Every pages scroll updates the label and thumbnails and restarts the 7 s auto-hide.
        pagesScroller.scrollView.scrollListener = new PageSliderScrollView.OnScrollListener() {
            @Override
            public void onScroll(final int x) {
                onPagesScrolled(x);
                scheduleAutoHide(7000);
            }
        };

        sectionScroller.scrollView.scrollListener = new PageSliderScrollView.OnScrollListener() {
            @Override
            public void onScroll(final int x) {

                // Only a user-driven section scroll is mirrored to the pages strip; a mirrored
                // scroll would otherwise echo back.
                if (touchedView == sectionScroller.scrollView)
                    scrollSectionsTo(false, x);

                scheduleAutoHide(7000);
            }
        };

        pagesScroller.scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning false leaves the touch to the scroll view; the listener only records
                // which strip is being handled.
                touchedView = v;
                return false;
            }
        });

        sectionScroller.scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                touchedView = v;
                // Touching the section strip brings up the pages strip, but only once its rows are
                // loaded.
                if (!isUnavailable() && scrollRequested)
                    setSliderShown(true, false);
                return false;
            }
        });



        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                sectionScroller.scrollView.arrowScroll(View.FOCUS_LEFT);
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                sectionScroller.scrollView.arrowScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Recomputes the section margin only when the button's visibility actually changes, since
     * updateSectionMargin subtracts the button's width.
     */
    public void setChangeViewModeOn(boolean changeMode) {
        final int visibility1 = viewModeButton.getVisibility();
        viewModeButton.setVisibility(changeMode ? VISIBLE : GONE);
        if (visibility1 != viewModeButton.getVisibility())
            updateSectionMargin();
    }

    /**
     * With no timer pending, this only resets autoHideAt.
     */
    public final void cancelAutoHide() {
        if (autoHideTimer != null) {

            autoHideTimer.cancel();
            autoHideTimer = null;
        }

        autoHideAt = 0;
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops a pending renderTimeout so the render task is not submitted for a detached view.
        if (handler != null)
            handler.removeCallbacks(renderTimeout);
        super.onDetachedFromWindow();
    }

    /**
     * Replaces any pending hide. A new one is armed only when the slider is available, this view
     * is visible and the pages strip is fully visible, so a hidden strip never starts a countdown.
     */
    public final void scheduleAutoHide(final long time) {
        cancelAutoHide();

        if (!isUnavailable() && isFullyVisible(pagesScroller) && getVisibility() == VISIBLE) {
            try {

                // Daemon timer, so it cannot keep the process alive. Its thread must not touch
                // views, hence the post to handler.
                autoHideTimer = new Timer(true);
                autoHideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Re-checked when it fires because the strip may already have been
                                // hidden another way.
                                if (isFullyVisible(pagesScroller))
                                    setSliderShown(false, false);
                            }
                        });
                    }
                }, time);

            } catch (final Throwable e) {
                e.printStackTrace();
            }

            // Recorded even if scheduling threw.
            autoHideAt = System.currentTimeMillis() + time;
        }
    }

    /**
     * Sorts in place, nearest first, by the smaller distance of a pair's two pages to
     * srcPageNumber. With srcPageNumber 7, a pair (4,5) scores 2 and a pair (8,9) scores 1, so
     * (8,9) comes first.
     */
    private void sortPairsByDistance(final PageSliderPagesRowPair[] childs, final int srcPageNumber) {
        Arrays.sort(childs, new Comparator() {
            @Override
            public int compare(final Object lhs, final Object rhs) {
                final PageSliderPagesRowPair lhsPair = (PageSliderPagesRowPair) lhs;
                final PageSliderPagesRowPair rhsPair = (PageSliderPagesRowPair) rhs;

                final int lhsDistance = distance(lhsPair);
                final int rhsDistance = distance(rhsPair);

                if (lhsDistance == rhsDistance)
                    return 0;

                return (lhsDistance > rhsDistance ? 1 : -1);
            }

            private int distance(final PageSliderPagesRowPair pair) {
                // Starts at -1, so a pair with no currentItem scores -1 whatever its nextItem and
                // sorts ahead of all others.
                int distance = -1;
                if (pair.currentItem != null) {
                    distance = Math.abs(pair.currentItem.pageNumber - srcPageNumber);
                }

                if (pair.nextItem != null) {
                    distance = Math.min(distance, Math.abs(pair.nextItem.pageNumber - srcPageNumber));
                }

                return distance;
            }
        });
    }

    /**
     * all=true mirrors the pages strip onto the section strip, and false does the reverse. The
     * offset is scaled by the ratio of the two scrollable ranges, each being content width minus
     * viewport width. If the source can scroll 2000 px and the destination 500 px, an offset of
     * 800 maps to 500 / 2000 * 800 = 200.
     */
    private void scrollSectionsTo(final boolean all, final int scrollX) {
        final PageSliderScrollViewLayout src = all ? pagesScroller : sectionScroller;
        final PageSliderScrollViewLayout dest = !all ? pagesScroller : sectionScroller;

        final float srcWidth = src.scrollViewChild.getWidth() - src.getWidth();
        final float destWidth = dest.scrollViewChild.getWidth() - dest.getWidth();
        // A factor of 1 leaves the mapping unchanged.
        float pointerPos = 1;

        final int mappedX = (int) (destWidth * pointerPos / srcWidth * scrollX);
        dest.scrollView.smoothScrollTo(mappedX, 0);
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Later size changes only re-center the section titles, while the first layout with a
        // model also scrolls to the current page. Both are posted 100 ms later so they run after
        // this layout pass.
        if (pageModel != null && changed && layoutDone) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSectionMargin();
                }
            }, 100);

        } else if (pageModel != null && !layoutDone) {
            layoutDone = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSectionMargin();
                    scrollToCurrentPage(false);
                }
            }, 100);
        }
    }

    /**
     * Assigns pages to sections in order. For each section it takes pages from the front of a
     * copied list while they carry the section's non-empty name or the section's own page number,
     * stopping at the first that does not. With sections A at page 1 and B at page 3, and pages 1
     * A, 2 A, 3 B, the map is 0 → [1, 2] and 1 → [3]. Keys are section indexes, a page that
     * matches no remaining section is left out, and an unavailable slider gets an empty map.
     */
    final Hashtable<Integer, List<Page>> buildSectionMap() {
        final Hashtable<Integer, List<Page>> sectionMap = new Hashtable<Integer, List<Page>>();

        if (!isUnavailable()) {
            final List<Page> sections = pageModel.getSections();
            // Copied so that remove(0) below does not alter the model's list.
            final List<Page> pages = new ArrayList(pageModel.getPages(true));

            for (int i = 0; i < sections.size() && !isUnavailable(); i++) {
                final Page section = sections.get(i);

                sectionMap.put(i, new ArrayList<Page>());

                while (pages.size() > 0 && !isUnavailable()) {

                    final Page pageItem = pages.get(0);

                    // section.sectionName must be non-null whenever the page has a non-empty name.
                    boolean isSame = pageItem.sectionName != null && pageItem.sectionName.length() != 0
                            && section.sectionName.equals(pageItem.sectionName);

                    isSame = isSame || pageItem.pageNumber == section.pageNumber;

                    if (isSame) {
                        // Pages are removed as they are assigned, so each page lands in at most
                        // one section.
                        sectionMap.get(i).add(pages.remove(0));
                    } else {
                        break;
                    }
                }
            }
        }

        return sectionMap;
    }

    /**
     * True once the slider is marked unavailable or has no model; background loops poll this to
     * stop early.
     */
    final boolean isUnavailable() {
        return this.unavailable || pageModel == null;
    }

    /**
     * Returns the first and last page numbers of the section list that contains section, smaller
     * first: [3, 4, 5] gives {3, 5} and a one-page list [7] gives {7, 7}. Returns null when either
     * argument is null or no list contains section.
     */
    static int[] getSectionRange(final Hashtable<Integer, List<Page>> sectionMap, final Page section) {

        List<Page> pages = null;

        if (null != section && null != sectionMap)
            for (final List<Page> currentSectionPages : sectionMap.values()) {
                if (currentSectionPages.contains(section)) {
                    pages = currentSectionPages;
                    break;
                }
            }

        if (pages != null && !pages.isEmpty()) {
            final int min = pages.get(0).pageNumber;
            // min and max order the pair even when a list runs in descending page order.
            final int max = pages.size() > 1 ? pages.get(pages.size() - 1).pageNumber : min;
            return new int[]{Math.min(min, max), Math.max(min, max)};
        }

        return null;
    }

    /**
     * Reads the library's current page only while currentPage is null; after that the cached value
     * is returned as is.
     */
    final Page getCurrentPage() {
        if (null == currentPage && pageModel != null) {
            currentPage = pageModel.getPage(pageModel.library.getCurrentPage());
        }

        return currentPage;
    }

    /**
     * Takes the page rows out of the pages strip, dropping their thumbnails and click listeners.
     */
    public final void clearPages() {
        // Every child is cast to PageSliderPagesRowPair, and both rows of each pair are released
        // before the views are removed.
        final ViewGroup rows = pagesScroller.scrollViewChild;
        for (int i = 0; i < rows.getChildCount(); i++) {
            final PageSliderPagesRowPair pair = (PageSliderPagesRowPair) rows.getChildAt(i);
            for (final PageSliderPagesRow row : new PageSliderPagesRow[]{pair.pagesRow, pair.pagesRowNext}) {
                if (row != null) {
                    row.setPreviewActive(false);
                    row.setOnClickListener(null);
                }
            }
        }
        rows.removeAllViews();
    }

    /**
     * Rebuilds the section strip from scratch: one title row per section with its page range, the
     * current section marked, and the titles re-centered. pageModel is used without a null check,
     * so a model must be set.
     */
    public final void populateSections() {
        final View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(final View btn) {
                final PageSliderItemView tag = (PageSliderItemView) btn.getTag();
                final boolean wasShowing = isFullyVisible(pagesScroller);

                if (tag.selected) {
                    // tapping the selected section toggles the pages strip
                    setSliderShown(wasShowing == false, false);
                } else {
                    final Page currentPage = getCurrentPage();
                    final int currentPageNum = currentPage.pageNumber;

                    // Selecting a section jumps to its item page. The library is told and the
                    // listener notified only when that changes the page number.
                    PageSliderView.this.currentPage = tag.item;

                    if (PageSliderView.this.currentPage != null && currentPageNum != PageSliderView.this.currentPage.pageNumber) {
                        pageModel.library.setCurrentPage(tag.item.pageNumber);

                        // onScrollEnd waits 100 ms when the strip was already up and 1000 ms when
                        // it is about to slide in, and is skipped if the slider became
                        // unavailable.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!unavailable && listener != null)
                                    listener.onScrollEnd();
                            }
                        }, wasShowing ? 100 : 1000);
                    }

                    touchedView = sectionScroller.scrollView;

                    // userPressed is true, so a selected title that is already partly visible is
                    // not scrolled.
                    scrollToCurrentPage(true);

                    setSliderShown(true, false);
                }
            }
        };

        final Page currentPage = getCurrentPage();

        final List<Page> sections = pageModel.getSections();
        final Hashtable<Integer, List<Page>> sectionMap = buildSectionMap();

        sectionScroller.scrollViewChild.removeAllViews();

        for (final Page section : sections) {
            final View row = LayoutInflater.from(PressReaderApplication.instance).inflate(R.layout.page_slider_section_row, null);

            // getSectionRange gives null for a section that owns no pages.
            final PageSliderItemView tag = new PageSliderItemView(row, section, getSectionRange(sectionMap, section));
            tag.updateSelection(currentPage);

            row.setTag(tag);

            // Rows are 44 dp tall; at density 2 that is 88 px.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (44 * DisplayUtils.density));
            sectionScroller.scrollViewChild.addView(row, params);

            row.setOnClickListener(clickListener);
        }

        updateSectionMargin();
    }

    /**
     * Centers the section titles when they are narrower than the room left for them: screen width
     * minus 120 dp, minus another 102 dp when the view-mode button shows. At 1080 px and density 3
     * with the button shown, the room is 1080 − 360 − 306 = 414 px, so 300 px of titles get a left
     * margin of 57. The margin is reset to 0 first so a wider strip is never left offset, and the
     * LayoutParams object is changed in place.
     */
    private void updateSectionMargin() {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sectionScroller.scrollViewChild.getLayoutParams();
        params.leftMargin = 0;

        if (pageModel != null && sectionScroller.scrollViewChild.getChildCount() > 0) {
            sectionScroller.scrollViewChild.measure(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            final int sectionWidth = sectionScroller.scrollViewChild.getMeasuredWidth();

            sectionScroller.measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            float maxWidth = metrics.widthPixels - 120 * DisplayUtils.density;

            if (viewModeButton.getVisibility() == VISIBLE)
                maxWidth -= 102 * DisplayUtils.density;

            if (sectionWidth < maxWidth)
                params.leftMargin = (int) ((maxWidth - sectionWidth) / 2.0);
        }
    }

    /**
     * The hide animation leaves the pages strip at alpha 0 and shifted down by its height, so a
     * hidden strip fails this test.
     */
    public static boolean isFullyVisible(final View view) {
        return view.getTranslationY() <= 0 && view.getVisibility() == VISIBLE && view.getAlpha() == 1;
    }

    /**
     * show=true slides the target up to 0 and false slides it down by its measured height.
     * skipPreDraw=true targets this whole view; false targets only the pages strip, which can be
     * shown only once scrollRequested is set. Nothing happens while unavailable.
     */
    public final void setSliderShown(final boolean show, final boolean skipPreDraw) {
        if (isUnavailable()) {
            return;
        }

        final View view = skipPreDraw ? this : pagesScroller;

        if (show && !skipPreDraw && !scrollRequested)
            return;

        // The listener hears the request even when the target turns out to be already visible and
        // the method returns early.
        if (listener != null)
            listener.onVisibilityChanged(show);

        cancelAutoHide();

        try {

            // An already fully visible target is not animated again, though the finally block
            // still restarts auto-hide.
            if (show && !isFullyVisible(view)) {
                view.setVisibility(VISIBLE);

                sectionScroller.setVisibility(VISIBLE);
                sectionScroller.setAlpha(1);

                if (!skipPreDraw)
                    pagesScroller.setAlpha(1);

                if (!skipPreDraw) {
                    final ViewGroup scrollViewChild = (ViewGroup) pagesScroller.scrollView.getChildAt(0);
                    if (scrollViewChild != null) {


                        if (!isUnavailable()) {

                            // Up to 8 pairs nearest the current page start loading their
                            // thumbnails, nearest first.
                            final PageSliderPagesRowPair[] childs = new PageSliderPagesRowPair[scrollViewChild.getChildCount()];
                            for (int i = 0; i < scrollViewChild.getChildCount(); i++) {
                                childs[i] = (PageSliderPagesRowPair) scrollViewChild.getChildAt(i);
                            }

                            final Page currentPage = getCurrentPage();
                            sortPairsByDistance(childs, currentPage.pageNumber);

                            for (int i = 0; i < childs.length && i < 8; i++) {
                                m_BackgroundRunner.submit(new LoadPageImageRunnable(childs[i]));
                            }

                        }
                    }
                }
            } else if (show) {
                return;
            }
        } finally {
            // Runs on every show path, including the early return. scheduleAutoHide arms a timer
            // only if the pages strip already counts as fully visible.
            if (show)
                scheduleAutoHide(7000);
        }

        if (show && !skipPreDraw)
            scrollToCurrentPage(false);

        // cancel() would otherwise call the old onAnimationEnd, which after a hide sets alpha 0 on
        // the strip now being shown.
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
        }

        // Starting from the current translation lets a reversed half-finished slide continue from
        // where it stopped.
        slideAnimator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(),
                show ? 0 : view.getMeasuredHeight());

        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // After a hide, the pages strip is parked at alpha 0 and its full height down; the
                // section strip is faded too when the whole view was hidden.
                if (!show) {
                    pagesScroller.setAlpha(0);
                    pagesScroller.setTranslationY(pagesScroller.getMeasuredHeight());

                    if (skipPreDraw)
                        sectionScroller.setAlpha(0);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }
        });

        // Shows take 700 ms and hides 300 ms; whole-view slides always take 300 ms.
        slideAnimator.setDuration(show ? 700 : 300);

        if (skipPreDraw) {
            slideAnimator.setDuration(300);
        }

        slideAnimator.start();
    }

    /**
     * Marks the current section and page and scrolls both strips to bring them into view. Does
     * nothing without a model.
     */
    public final void scrollToCurrentPage(final boolean userPressed) {
        if (pageModel == null)
            return;

        final Page currentPage = getCurrentPage();
        // Cleared so the scroll listeners do not mirror the scrolls made below.
        touchedView = null;

        for (int i = 0; i < sectionScroller.scrollViewChild.getChildCount(); i++) {
            final View sectionView = sectionScroller.scrollViewChild.getChildAt(i);
            final PageSliderItemView tag = (PageSliderItemView) sectionView.getTag();
            tag.updateSelection(currentPage);

            tag.textView.setPadding(tag.textView.getPaddingLeft(), 0, tag.textView.getPaddingRight(), 0);

            if (tag.selected) {

                final int scrollLeft = sectionScroller.scrollView.getScrollX();
                final int scrollRight = scrollLeft + sectionScroller.scrollView.getWidth();

                // A side of the selected title fits when its text edge, measured inside the
                // padding, lies within the strip's visible range.
                final boolean doesLeftBorderFits = sectionView.getLeft() + tag.textView.getPaddingLeft() >= scrollLeft
                        && sectionView.getLeft() + tag.textView.getPaddingLeft() <= scrollRight;

                final boolean doesRightBorderFits = sectionView.getRight() - tag.textView.getPaddingRight() >= scrollLeft
                        && sectionView.getRight() - tag.textView.getPaddingRight() <= scrollRight;

                // Scrolls when the title is not wholly in view. After a user tap it scrolls only
                // when neither edge shows, so a partly visible title stays put.
                if (!(doesLeftBorderFits && doesRightBorderFits) && ((!doesLeftBorderFits && !doesRightBorderFits) || !userPressed)) {
                    if (i == 0)
                        sectionScroller.scrollView.smoothScrollTo(0, 0);
                    else {

                        // Centers the title: with a 1000 px strip and a 400 px title at left 2500,
                        // the offset is 300 and the strip scrolls to 2200, showing 2200–3200 with
                        // the title at 2500–2900. A title wider than the strip gets an offset of
                        // −padding/2 instead.
                        int offset = Math.max(0, (sectionScroller.scrollView.getWidth() - sectionView.getWidth()) / 2);
                        if (offset == 0) {
                            //Its when section is bigger then view and center is not possible so at least move it to left side
                            offset = -tag.textView.getPaddingLeft() / 2;
                        }

                        sectionScroller.scrollView.smoothScrollTo(sectionView.getLeft() - offset, 0);
                    }
                }
            }
        }

        // Page markers and the pages scroll are updated only while the pages strip is fully
        // visible.
        if (isFullyVisible(pagesScroller)) {
            for (int i = 0; i < pagesScroller.scrollViewChild.getChildCount(); i++) {
                final PageSliderPagesRowPair pair = (PageSliderPagesRowPair) pagesScroller.scrollViewChild.getChildAt(i);
                if (pair.pagesRow != null && pair.pagesRow.getVisibility() == View.VISIBLE) {
                    pair.pagesRow.updateCurrentMarker(currentPage);
                }

                if (pair.pagesRowNext != null && pair.pagesRowNext.getVisibility() == View.VISIBLE) {
                    pair.pagesRowNext.updateCurrentMarker(currentPage);
                }

                // Compared by reference, so currentPage must be the same Page instance the pairs
                // were bound with.
                if (pair.currentItem == currentPage || pair.nextItem == currentPage) {
                    final int pagesLeft = pagesScroller.scrollView.getScrollX();
                    final int pagesRight = pagesLeft + pagesScroller.scrollView.getWidth();

                    // Scrolls by the smaller overshoot plus itemPadding. With a 0–1000 viewport, a
                    // pair at 1100–1300 and itemPadding 10, leftOffset is 1110 and rightOffset
                    // −310, so the strip scrolls to 0 + 310 + 10 = 320 and shows 320–1320.
                    if (pair.getLeft() < pagesLeft || pair.getLeft() > pagesRight
                            || pair.getRight() + pair.pagesRow.itemPadding < pagesLeft
                            || pair.getRight() + pair.pagesRow.itemPadding > pagesRight) {

                        final int leftOffset = (pair.getLeft() + pair.pagesRow.itemPadding - pagesLeft);
                        final int rightOffset = pagesRight - (pair.getRight() + pair.pagesRow.itemPadding);
                        final int min = Math.min(Math.abs(leftOffset), Math.abs(rightOffset));

                        if (min == Math.abs(leftOffset))
                            pagesScroller.scrollView.smoothScrollTo(pagesScroller.scrollView.getScrollX() - min - pair.pagesRow.itemPadding, 0);
                        else
                            pagesScroller.scrollView.smoothScrollTo(pagesScroller.scrollView.getScrollX() + min + pair.pagesRow.itemPadding, 0);
                    }
                }
            }
        }
    }

    /**
     * Turns on the thumbnail preview of each visible row of a pair that has a page; queued on
     * m_BackgroundRunner.
     */
    private static final class LoadPageImageRunnable extends TaskExecutor.Task {
        private final PageSliderPagesRowPair pair;

        public LoadPageImageRunnable(final PageSliderPagesRowPair pair) {
            super("LoadPageImageRunnable");

            this.pair = pair;
        }

        @Override
        public void run() {
            final PageSliderPagesRow[] rows = new PageSliderPagesRow[]{pair.pagesRow, pair.pagesRowNext};
            for (int i = 0; i < rows.length; i++) {
                final PageSliderPagesRow row = rows[i];
                if (row.getVisibility() == VISIBLE) {

                    if (row.pageItem != null) {
                        row.setPreviewActive(true);
                    }
                }
            }
        }
    }

    /**
     * Null when no ImageLoader has been set.
     */
    public PdfDocument getPdfDocument() {
        if (documentHolder == null)
            return null;

        return documentHolder.document;
    }

    /**
     * Index of the first selected section title, or −1 when none is selected.
     */
    private int getSelectedSection() {
        for (int i = 0; i < sectionScroller.scrollViewChild.getChildCount(); i++) {
            final PageSliderItemView tag = (PageSliderItemView) sectionScroller.scrollViewChild.getChildAt(i).getTag();
            if (tag.selected) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Keys go through KeyCodeMapper first, so the cases match mapped codes, not the raw
        // keyCode.
        final int mappedKey = KeyCodeMapper.mapKeyCode(event);
        switch (mappedKey) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:

                // Enter, Escape, Up and Down fall through to the confirm step below.
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                final int selectedSection = getSelectedSection();
                if (selectedSection != -1) {
                    // Left and Right move to the neighbouring section with wrap-around: with 5
                    // sections, Left from 0 goes to 4 and Right from 4 goes to 0. performClick
                    // runs the click handler from populateSections, so the page changes as if the
                    // title were tapped.
                    int targetPosition = KeyCodeMapper.mapKeyCode(event) == KeyEvent.KEYCODE_DPAD_LEFT ?
                            selectedSection - 1 : selectedSection + 1;

                    if (targetPosition < 0) {
                        targetPosition = sectionScroller.scrollViewChild.getChildCount() - 1;
                    }

                    if (targetPosition >= sectionScroller.scrollViewChild.getChildCount()) {
                        targetPosition = 0;
                    }

                    View sectionView = sectionScroller.scrollViewChild.getChildAt(targetPosition);
                    sectionView.performClick();

                    return true;
                }
                // With no section selected, arrows get the default handling.
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }

        // Confirm hides the pages strip and tells the listener; the key is consumed even without a
        // listener.
        if (listener != null) {
            setSliderShown(false, false);
            listener.onConfirm();
        }
        return true;
    }

    /**
     * Runs for every scroll of the pages strip with the new offset x. It mirrors user drags onto
     * the section strip. Once rows are loaded, it finds the first pair in view in reading order,
     * loads thumbnails around it and positions the floating section label.
     */
    private void onPagesScrolled(int x) {
        final ViewGroup scrollViewChild = (ViewGroup) pagesScroller.scrollView.getChildAt(0);

        if (pagesScroller.scrollView == touchedView)
            scrollSectionsTo(true, x);

        if (scrollRequested) {
            // In reversed mode the label sits on the right, and pairs are read from the last child
            // backward.
            final TextView currentGroup = pageModel.reversed ? pagesScroller.currentGroupRight : pagesScroller.currentGroupLeft;

            for (int i = pageModel.reversed ? scrollViewChild.getChildCount() - 1 : 0; i >= 0 && i < scrollViewChild.getChildCount(); ) {
                final PageSliderPagesRowPair child = (PageSliderPagesRowPair) scrollViewChild.getChildAt(i);

                // Not reversed, this picks the first pair whose right edge plus sectionPadding is
                // past x, which is the leftmost pair in view. Reversed, scanning from the end, it
                // picks the first pair whose left edge lies before the viewport's right edge, x +
                // width.
                final boolean visibleArea = pageModel.reversed ? pagesScroller.scrollView.getWidth() + x > child.getLeft() : child.getRight() + sectionPadding > x;
                if (visibleArea) {
                    Page targetPage = child.currentItem;

                    // The pair's second page becomes the target once the second row's left edge
                    // reaches the reading edge: x normally, x + width when reversed.
                    if (child.pagesRowNext.getVisibility() == View.VISIBLE && child.nextItem != null) {
                        if (pageModel.reversed) {
                            if (child.getRight() - child.pagesRowNext.getPaddingRight() - child.pagesRowNext.getWidth() <= pagesScroller.scrollView.getWidth() + x) {
                                targetPage = child.nextItem;
                            }
                        } else {
                            if (child.getRight() - child.pagesRowNext.getPaddingRight() - child.pagesRowNext.getWidth() <= x) {
                                targetPage = child.nextItem;
                            }
                        }
                    }

                    final ViewGroup scroller = (ViewGroup) pagesScroller.scrollView.getChildAt(0);

                    if (targetPage != null) {

                        // Pairs within 4 of pair i get loaded. Those within 2 on the target's
                        // reading side (at or after i for a left-hand page, at or before i for a
                        // right-hand page) are queued at once, and the rest follow sorted by
                        // distance to the target page. Pairs more than 15 away release their
                        // previews. For i = 10 and a left-hand target, 10, 11 and 12 go first,
                        // then 6, 7, 8, 9, 13 and 14; pairs 5 to 15 away are left as they are.
                        final List<PageSliderPagesRowPair> childAsList = new ArrayList<PageSliderPagesRowPair>();
                        for (int j = 0; j < scroller.getChildCount(); j++) {
                            int distance = i - j;
                            if (Math.abs(distance) < 5) {
                                boolean added = false;

                                if (Math.abs(distance) < 3) {
                                    // nearest pairs on the reading side load first
                                    added = !targetPage.isRightHandPage() && j >= i;
                                    if (targetPage.isRightHandPage() && j <= i)
                                        added = true;

                                    if (added)
                                        m_BackgroundRunner.submit(new LoadPageImageRunnable((PageSliderPagesRowPair) scroller.getChildAt(j)));
                                }

                                if (!added) {
                                    childAsList.add((PageSliderPagesRowPair) scroller.getChildAt(j));
                                }
                            } else if (Math.abs(distance) > 15) {
                                final PageSliderPagesRowPair rowPair = (PageSliderPagesRowPair) scroller.getChildAt(j);
                                rowPair.pagesRow.setPreviewActive(false);
                                rowPair.pagesRowNext.setPreviewActive(false);
                            }
                        }

                        final PageSliderPagesRowPair[] lightClients = childAsList.toArray(new PageSliderPagesRowPair[childAsList.size()]);

                        sortPairsByDistance(lightClients, targetPage.pageNumber);

                        for (final PageSliderPagesRowPair lightPair : lightClients) {
                            m_BackgroundRunner.submit(new LoadPageImageRunnable(lightPair));
                        }
                    }

                    // At the issue's start the pair's own group name is still in view, so the
                    // floating label is hidden and nothing more is done.
                    if (pageModel.reversed) {
                        if (targetPage.pageNumber == 1 && child.getRight() - (child.getWidth() - child.groupName.getRight()) <= pagesScroller.scrollView.getWidth() + x) {
                            currentGroup.setVisibility(View.GONE);
                            return;
                        }
                    } else {
                        if (targetPage.isFirstPage() && child.getLeft() + child.groupName.getLeft() >= x) {
                            currentGroup.setVisibility(View.GONE);
                            return;
                        }
                    }

                    currentGroup.setText(targetPage.sectionName);
                    // Never wider than one page row.
                    currentGroup.setMaxWidth(child.pagesRow.getWidth());

                    currentGroup.setVisibility(VISIBLE);

                    final int groupNameMargin = textPadding;

                    //measuring
                    TextView groupNameClient = null;

                    // Walks toward earlier pairs in reading order for the first one showing this
                    // section's group name. The floating label copies its width and ellipsizing;
                    // if none is found, the label is emptied.
                    for (int j = i; j >= 0 && j < scrollViewChild.getChildCount() && groupNameClient == null; ) {
                        final PageSliderPagesRowPair sectionClient = (PageSliderPagesRowPair) scrollViewChild.getChildAt(j);
                        if (sectionClient != null && targetPage != null) {
                            if (pageModel.reversed) {
                                if (sectionClient.nextItem != null && sectionClient.nextItem.sectionName.equals(targetPage.sectionName) && sectionClient.groupNameNext.getVisibility() == View.VISIBLE) {
                                    groupNameClient = sectionClient.groupNameNext;
                                } else {
                                    if (sectionClient.currentItem != null && sectionClient.currentItem.sectionName.equals(targetPage.sectionName) && sectionClient.groupName.getVisibility() == View.VISIBLE) {
                                        groupNameClient = sectionClient.groupName;
                                    }
                                }
                            } else {
                                if (sectionClient.currentItem != null && sectionClient.currentItem.sectionName.equals(targetPage.sectionName) && sectionClient.groupName.getVisibility() == View.VISIBLE) {
                                    groupNameClient = sectionClient.groupName;
                                } else {
                                    if (sectionClient.nextItem != null && sectionClient.nextItem.sectionName.equals(targetPage.sectionName) && sectionClient.groupNameNext.getVisibility() == View.VISIBLE) {
                                        groupNameClient = sectionClient.groupNameNext;
                                    }
                                }
                            }
                        }
                        if (pageModel.reversed) {
                            j++;
                        } else {
                            j--;
                        }
                    }

                    if (groupNameClient == null) {
                        currentGroup.setText("");
                        return;
                    }

                    currentGroup.setWidth(groupNameClient.getWidth());
                    currentGroup.setEllipsize(groupNameClient.getEllipsize());

                    // Room the label needs ahead of the next section's page: its width plus
                    // textPadding.
                    final int minWidth = groupNameClient.getWidth() + groupNameMargin;

                    //looking for view which shows
                    Page anotherPage = null;
                    PageSliderPagesRow anotherRow = null;
                    boolean found = false;
                    PageSliderPagesRowPair topCommon = null;

                    // Walks forward in reading order for a visible row past x holding a later page
                    // that is in another section or starts more than minWidth past x. It stops at
                    // the first such row from another section; otherwise anotherRow ends as the
                    // last match.
                    for (int j = i; pageModel.reversed ? j >= 0 : j < scrollViewChild.getChildCount(); ) {
                        topCommon = (PageSliderPagesRowPair) scrollViewChild.getChildAt(j);
                        final PageSliderPagesRow[] rows = pageModel.reversed ? new PageSliderPagesRow[]{topCommon.pagesRowNext, topCommon.pagesRow} : new PageSliderPagesRow[]{topCommon.pagesRow, topCommon.pagesRowNext};

                        for (final PageSliderPagesRow row : rows) {
                            boolean isInCourse = false;
                            final Page rowItem = row.pageItem;

                            final int rightBorder = topCommon.getLeft() + row.getRight();
                            isInCourse = row.getVisibility() == View.VISIBLE && rightBorder > x;
                            isInCourse = isInCourse && rowItem != null && (rowItem.pageNumber > targetPage.pageNumber
                                    && (!rowItem.sectionName.equals(targetPage.sectionName)
                                    || topCommon.getLeft() + row.getLeft() + row.imagesLayout.getPaddingLeft() + row.imagesLayout.getLeft() - x > minWidth));

                            if (isInCourse) {
                                if (row.pageItem.pageNumber != targetPage.pageNumber) {
                                    anotherPage = row.pageItem;
                                    anotherRow = row;

                                    if (anotherPage == null || targetPage.sectionName.equals(anotherPage.sectionName) == false) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (found && anotherPage != null && !targetPage.sectionName.equals(anotherPage.sectionName))
                            break;

                        if (pageModel.reversed) {
                            j--;
                        } else {
                            j++;
                        }
                    }

                    if (topCommon == null || anotherRow == null) {
                        currentGroup.setText("");
                        return;
                    }

                    //offsetting next title
                    final FrameLayout.LayoutParams groupNameParams = (FrameLayout.LayoutParams) currentGroup.getLayoutParams();
                    // True when the row found shares the target's section; then the label is not
                    // pushed.
                    final boolean nextSectionFound = anotherPage != null && targetPage.sectionName.equals(anotherPage.sectionName);

                    // When the next section's page comes closer than minWidth, the label gets a
                    // negative margin so it is pushed aside as that page arrives. With minWidth
                    // 200 and anotherLeft 150, leftMargin is −50. Reversed mode does the same with
                    // rightMargin, measured from the viewport's right edge.
                    if (pageModel.reversed) {
                        final int anotherLeft = topCommon.getWidth() - anotherRow.getRight() - anotherRow.imagesLayout.getPaddingRight();

                        if (pagesScroller.scrollView.getWidth() + x - (topCommon.getRight() - anotherLeft) >= minWidth || nextSectionFound) {
                            groupNameParams.rightMargin = 0;
                        } else {
                            groupNameParams.rightMargin = Math.min(0, pagesScroller.scrollView.getWidth() + x - (topCommon.getRight() - anotherLeft) - minWidth);
                        }
                    } else {
                        final int anotherLeft = topCommon.getLeft() + anotherRow.getLeft() + anotherRow.imagesLayout.getLeft() + anotherRow.imagesLayout.getPaddingLeft() - x;

                        if (anotherLeft >= minWidth || nextSectionFound) {
                            groupNameParams.leftMargin = 0;
                        } else {
                            groupNameParams.leftMargin = Math.min(0, anotherLeft - minWidth);
                        }
                    }

                    // Only the first pair in view is handled; the loop advances only past pairs
                    // not yet in view.
                    return;
                }

                if (pageModel.reversed) {
                    i--;
                } else {
                    i++;
                }
            }
        }
    }

}
