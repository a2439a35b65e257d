/*
 * Handles page slider events for the NewspaperView reached through IssueLoadCallback. When a
 * scroll ends, it copies the issue's current page into the view and shows that page in the render
 * view. It also hides any open article and refreshes the title, page state and comment counts.
 * Other events focus the render view, open smart flow with no article, or report an article change
 * when the slider appears.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

final class PageSliderCallbacks implements PageSliderView.PageSliderListener {
    final IssueLoadCallback loadCallback;

    PageSliderCallbacks(IssueLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public final void onScrollEnd() {
        // The render listener is taken off for the whole update and put back in finally, even on
        // the early return below or an exception.
        BaseRenderView.RenderListener pageChangeListener = this.loadCallback.newspaperView.renderView.getListener();
        this.loadCallback.newspaperView.renderView.setListener(null);
        try {
            // The page is read from the issue, not from the slider.
            this.loadCallback.newspaperView.currentPage = this.loadCallback.newspaperView.issue.getCurrentPage();
            // With no article list, currentPage is already updated but the render view and title
            // are left unchanged.
            if (this.loadCallback.newspaperView.issue.articleList == null) {
                return;
            }
            this.loadCallback.newspaperView.renderView.setCurrentPage(this.loadCallback.newspaperView.issue.articleList.getPage(this.loadCallback.newspaperView.currentPage));
            if (this.loadCallback.newspaperView.articleView != null) {
                this.loadCallback.newspaperView.articleView.hideArticle(false, false);
            }
            this.loadCallback.newspaperView.updatePageTitle();
            NewspaperView.syncPageState(this.loadCallback.newspaperView);
            this.loadCallback.newspaperView.refreshCommentsCount();
        } finally {
            this.loadCallback.newspaperView.renderView.setListener(pageChangeListener);
        }
    }

    @Override
    public final void onConfirm() {
        this.loadCallback.newspaperView.renderView.requestFocus();
    }

    @Override
    public final void onChangeViewMode() {
        // The view-mode button opens the smart flow: accept with no article.
        this.loadCallback.newspaperView.openArticle((Article) null);
    }

    @Override
    public final void onVisibilityChanged(boolean isShown) {
        // Only showing the slider triggers the notification; hiding it does nothing.
        if (isShown) {
            NewspaperView.notifyArticleChanged(this.loadCallback.newspaperView);
        }
    }
}
