/*
 * Reacts to article-show and title messages from the page view's article panel on behalf of the
 * NewspaperView it wraps. onShow ignores an article from another issue and, when asked, moves the
 * current page to that article's page. It then either finishes the activity or shows the page in
 * the render view and scrolls to the article 100 ms later. onMessage switches the action bar title
 * between the issue title and the given message.
 */
package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;

final class ArticlePageListener extends NewspaperView.ArticleListener {
    final NewspaperView newspaperView;

    ArticlePageListener(NewspaperView newspaperView) {
        // ArticleListener is an inner class of NewspaperView, so this qualified super call binds
        // the superclass to the given view as its enclosing instance.
        newspaperView.super();
        this.newspaperView = newspaperView;
    }

    @Override
    public final void onShow(Article article, boolean immediate, boolean preserveIssueList) {
        // Controls are hidden only while the page slider is not visible; if the slider is shown
        // they are left as they are.
        if (this.newspaperView.pageSlider.getVisibility() != View.VISIBLE) {
            this.newspaperView.setControlsVisible(false);
        }
        // An article whose issue id differs from the open issue's id is treated as null, so it
        // neither moves the page nor gets scrolled to below.
        if (article != null && !this.newspaperView.issue.getIssueId().equals(article.issue.id)) {
            article = null;
        }
        if (article != null && preserveIssueList) {
            int pageNumber = article.section.pageNumber;
            // Snap to the even page of a spread
            if (pageNumber > 1 && !this.newspaperView.isDoublePageMode()) {
                // Subtracting the remainder rounds an odd page down by one: page 7 gives 7 - 1 =
                // 6, page 6 stays 6, and page 1 is skipped by the > 1 test.
                pageNumber -= pageNumber % 2;
            }
            // In double-page mode an unchanged page is left alone; otherwise the view's field and
            // the issue's stored page are both set so they stay in step.
            if (!(pageNumber == this.newspaperView.currentPage && this.newspaperView.isDoublePageMode())) {
                this.newspaperView.currentPage = pageNumber;
                this.newspaperView.issue.setCurrentPage(pageNumber);
            }
        }
        Page currentPageItem = this.newspaperView.getCurrentPageItem();
        // With no page to show, or when immediate is set, the activity finishes.
        if (currentPageItem == null || immediate) {
            this.newspaperView.finish();
            return;
        }
        this.newspaperView.renderView.setCurrentPage(currentPageItem);
        if (preserveIssueList && article != null) {
            // A final copy is needed because article is reassigned above and the anonymous
            // Runnable can only capture an effectively final local.
            final Article shownArticle = article;
            // The scroll runs 100 ms after setCurrentPage on the render view's handler, and only
            // when preserveIssueList is set and the article survived the issue check.
            this.newspaperView.renderView.getHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // renderView is checked again because the field may have been cleared during
                    // the delay.
                    if (ArticlePageListener.this.newspaperView.renderView != null) {
                        ArticlePageListener.this.newspaperView.renderView.scrollToArticle(shownArticle);
                    }
                }
            }, 100L);
        }
    }

    @Override
    public final void onMessage(String message) {
        // An empty title or one that starts with the issue title shows the issue title instead;
        // the custom action bar view is shown then and hidden for an article title, only on tablets.
        if (TextUtils.isEmpty(message) || message.startsWith(this.newspaperView.title)) {
            this.newspaperView.setTitle(this.newspaperView.title);
            if (DisplayUtils.isTablet()) {
                this.newspaperView.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
                return;
            }
            return;
        }
        this.newspaperView.setTitle(message);
        if (DisplayUtils.isTablet()) {
            this.newspaperView.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
    }
}
