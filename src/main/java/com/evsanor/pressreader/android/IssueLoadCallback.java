/*
 * Runs once an issue has loaded and wires up the NewspaperView for it. It picks the start page
 * from intent extras, then either starts the page-metadata check, prefetch and sync for an issue
 * that has article pages, or reports a storage problem and turns text viewing off. It then queues
 * search-index unpacking, feeds the page slider and reopens a restored article. Finally it shows
 * tooltips and schedules auto-hide. The helper classes it creates reach the view through its
 * newspaperView field.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.UnzipMissingTask;
import com.evsanor.pressreader.android.pageslider.LoadRowPairsTask;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

import java.io.File;
import java.util.zip.ZipFile;

import ep.odyssey.ImageLoader;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.internal.util.ActionSubscriber;
import rx.internal.util.InternalObservableUtils;
import rx.schedulers.Schedulers;

final class IssueLoadCallback implements Action1<Object> {
    final NewspaperView newspaperView;

    IssueLoadCallback(NewspaperView newspaperView) {
        this.newspaperView = newspaperView;
    }

    @Override
    public final void call(Object obj) {
        // The load can finish after the user has left, so nothing is done once the activity is
        // finishing.
        if (!this.newspaperView.isFinishing()) {
            this.newspaperView.progressBar.setVisibility(View.GONE);
            Bundle extras = this.newspaperView.getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("page_number")) {
                    // Any parse failure, including a missing or non-numeric string, is swallowed
                    // and currentPage keeps its previous value.
                    try {
                        this.newspaperView.currentPage = Integer.parseInt(extras.getString("page_number"));
                    } catch (Exception e) {
                    }
                }
                // This is checked after page_number, so a found article wins: page_number "5" with
                // the article on page 12 leaves currentPage at 12.
                if (extras.containsKey("article_id")) {
                    Article article = this.newspaperView.issue.articleList.findArticle(extras.getString("article_id"));
                    if (article != null) {
                        this.newspaperView.currentPage = article.section.pageNumber;
                    }
                }
            }
            this.newspaperView.refreshModeMenu();
            if (this.newspaperView.issue.articleList.hasPagesWithArticles()) {
                // The metadata check runs on the io scheduler and its Boolean is delivered on the
                // main thread to RefreshRenderAction; the subscription is kept in the view's
                // subscriptions.
                this.newspaperView.subscriptions.add(Observable.create(new CheckAvailabilityOnSubscribe(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RefreshRenderAction(this)));
                if (this.newspaperView.issue.canReadWithoutPurchase()) {
                    // Prefetching runs only for issues readable without purchase; it is subscribed
                    // with no callbacks, as its source emits nothing and only completes.
                    Observable prefetch = Observable.create(new PrefetchOnSubscribe(this)).subscribeOn(Schedulers.io());
                    this.newspaperView.subscriptions.add(prefetch.subscribe());
                }
                NewspaperView.startIssueSync(this.newspaperView);
                // Both branches set textViewing before calling initPage.
                this.newspaperView.articleClickHandler.actionsConfig.textViewing = true;
                this.newspaperView.articleClickHandler.initPage();
            } else {
                // The storage error is reported only when the search index is disabled; with it
                // enabled, an issue without article pages gets no error here.
                if (!PressReaderApplication.instance.getAppConfig().isSearchIndexEnabled()) {
                    NewspaperView.showStorageError(this.newspaperView);
                }
                this.newspaperView.articleClickHandler.actionsConfig.textViewing = false;
                this.newspaperView.articleClickHandler.initPage();
                if (this.newspaperView.searchLayout != null) {
                    this.newspaperView.searchLayout.setVisibility(View.GONE);
                }
            }
            if (PressReaderApplication.instance.getAppConfig().isSearchIndexEnabled()) {
                MyLibraryItem myLibraryItem = this.newspaperView.issue;
                File indexFile = myLibraryItem.getIndexDir();
                // Unpacking is queued on the common queue only when the index path exists and has
                // a non-zero length.
                if (indexFile.exists() && indexFile.length() > 0L) {
                    PressReaderApplication.instance.getCommonQueue().submit(new UnzipMissingTask(myLibraryItem, "MyLibraryItem unpackIndexFiles"));
                }
            }
            if (this.newspaperView.pageSlider != null) {
                PageSliderView pageSliderView = this.newspaperView.pageSlider;
                MyLibraryItem myLibraryItem = this.newspaperView.issue;
                ImageLoader imageLoader = this.newspaperView.pdfController;
                // The slider gets the article list as its page model and the PDF controller as its
                // document holder before sections are populated.
                pageSliderView.pageModel = myLibraryItem.articleList;
                pageSliderView.documentHolder = imageLoader;
                // The pages zip is opened only when its path exists; an open failure is printed
                // and this call leaves zipFile unset.
                if (myLibraryItem.getPagesDir().exists()) {
                    try {
                        pageSliderView.zipFile = new ZipFile(myLibraryItem.getPagesDir());
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                pageSliderView.populateSections();
                // Building the page rows runs on the common queue rather than on this thread.
                PressReaderApplication.instance.getCommonQueue().submit(new LoadRowPairsTask(pageSliderView, "PageSliderView buildPages"));
                this.newspaperView.pageSlider.listener = new PageSliderCallbacks(this);
                this.newspaperView.pageSlider.setChangeViewModeOn(NewspaperView.isSmartFlowEnabled(this.newspaperView));
                // A restored article is reopened only when its id is non-empty and found in the
                // list, and only when a page slider exists.
                if (!TextUtils.isEmpty(this.newspaperView.restoredArticleId)) {
                    Article restoredArticle = this.newspaperView.issue.articleList.findArticle(this.newspaperView.restoredArticleId);
                    if (restoredArticle != null) {
                        this.newspaperView.openArticle(restoredArticle);
                    }
                }
            }
            // The finishing state is checked again after the setup above.
            if (!this.newspaperView.isFinishing()) {
                this.newspaperView.tooltipController.display(0L);
                MainHandlerHolder.initMainHandler();
                // A pending hideControlsRunnable is removed before AutoHideRunnable is posted 2000
                // ms later, so the earlier hide cannot run in its place.
                MainHandlerHolder.mainHandler.removeCallbacks(this.newspaperView.hideControlsRunnable);
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.postDelayed(new AutoHideRunnable(this), 2000L);
                this.newspaperView.tooltipController.display(4000L);
            }
        }
    }
}
