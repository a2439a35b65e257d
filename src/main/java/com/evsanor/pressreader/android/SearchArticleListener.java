/*
 * Article listener for search results. Showing an article hides the controls unless the page
 * slider is visible and tells the search layout. A title message switches the action bar between
 * the issue title and that message.
 */
package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.layout.Article;

final class SearchArticleListener extends NewspaperView.ArticleListener {
    final NewspaperView newspaperView;

    SearchArticleListener(NewspaperView newspaperView) {
        // ArticleListener is an inner class of NewspaperView, so this qualified super call binds
        // it to the given view.
        newspaperView.super();
        this.newspaperView = newspaperView;
    }

    @Override
    public final void onShow(Article article, boolean immediate, boolean preserveIssueList) {
        if (this.newspaperView.pageSlider.getVisibility() != View.VISIBLE) {
            this.newspaperView.setControlsVisible(false);
        }
        this.newspaperView.searchLayout.onArticleShown();
    }

    @Override
    public final void onMessage(String message) {
        // Unlike the page listener, the custom action bar view is toggled on every device, not
        // only on tablets.
        if (TextUtils.isEmpty(message) || message.startsWith(this.newspaperView.title)) {
            this.newspaperView.setTitle(this.newspaperView.title);
            this.newspaperView.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
            return;
        }
        this.newspaperView.setTitle(message);
        this.newspaperView.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(false);
    }
}
