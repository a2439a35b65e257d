/*
 * Routes a text-view dialog's events for one article back to the NewspaperView that created it.
 * Opening the text view reopens the article, closing it ends the article and clears its highlight,
 * and profile requests, comment counts and opinions are passed on to the view's article panel.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.textview.TextViewDialog;

/**
 * Text-view listener for an article opened from the page view; bookmark, copy, listen and
 * search-start do nothing here.
 */
final class ArticleTextViewListener implements TextViewDialog.TextViewListener {
    /**
     * Fixed at construction; the same article is reopened by onTextView and un-highlighted by
     * onClosed.
     */
    final Article article;
    final NewspaperView newspaperView;

    ArticleTextViewListener(NewspaperView newspaperView, Article article) {
        this.newspaperView = newspaperView;
        this.article = article;
    }

    @Override
    public final void onBookmarked(String bookmarkId) {
    }

    @Override
    public final void onTextView() {
        this.newspaperView.openArticle(this.article);
    }

    @Override
    public final void onClosed() {
        // The article is closed before its highlight in the render view is switched off.
        this.newspaperView.closeArticle();
        this.newspaperView.renderView.setHighlightCurrentArticle(false, this.article);
    }

    @Override
    public final void onCopy() {
    }

    @Override
    public final void onListen() {
    }

    @Override
    public final void onSearchStarted(SearchDatabase.SearchQuery searchQuery) {
    }

    @Override
    public final void onUserProfileRequested(SearchDatabase.SearchQuery searchQuery) {
        // A profile is shown only when smart flow is on, the article panel exists and the issue is
        // neither a preview nor hidden; in any other case the request is ignored.
        if (this.newspaperView.smartFlowEnabled && this.newspaperView.articleView != null && !this.newspaperView.issue.isPreview() && !this.newspaperView.issue.isHidden()) {
            this.newspaperView.articleView.showProfile(searchQuery);
            // After the profile is shown, listeners are told the article changed and the controls
            // are made visible.
            NewspaperView.notifyArticleChanged(this.newspaperView);
            this.newspaperView.setControlsVisible(true);
        }
    }

    @Override
    public final void onCommentsCountChanged(String articleId, int commentCount) {
        NewspaperView.updateCommentsCount(this.newspaperView, articleId, commentCount, false);
    }

    @Override
    public final void onOpinionAdded(String opinion) {
        // Without an article panel the opinion is dropped.
        if (this.newspaperView.articleView != null) {
            this.newspaperView.articleView.showOpinion(opinion);
        }
    }
}
