/*
 * Routes a text-view dialog's events for an article, or a bare page, back to the NewspaperView. It
 * opens the text view, starts the listen screen and closes the article with its highlight cleared.
 * It also copies and bookmarks, and passes profile requests, comment counts and opinions to the
 * article panel.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.textview.TextViewDialog;

/**
 * Text-view listener of an article's context menu; Listen opens the listen screen at this article
 * or page.
 */
final class IssueTextViewListener implements TextViewDialog.TextViewListener {
    /**
     * May be null; onListen then falls back to pageNumber.
     */
    final Article article;
    /**
     * Read only by onListen, and only when article is null.
     */
    final int pageNumber;
    final NewspaperView newspaperView;

    IssueTextViewListener(NewspaperView newspaperView, Article article, int pageNumber) {
        this.newspaperView = newspaperView;
        this.article = article;
        this.pageNumber = pageNumber;
    }

    @Override
    public final void onTextView() {
        this.newspaperView.openArticle(this.article);
    }

    @Override
    public final void onListen() {
        Intent intent = PressReaderApplication.instance.getSharedState().radioIntent(this.newspaperView.issue.getTitle(), this.newspaperView.issue.getYear(), this.newspaperView.issue.getDateString(), this.newspaperView.issue.getServiceName(), true);
        // Exactly one extra is set: the article's region id when there is an article, otherwise
        // the page number.
        if (this.article != null) {
            intent.putExtra("issue_article_id", this.article.getRegionId());
        } else {
            intent.putExtra("issue_page", this.pageNumber);
        }
        // Request code 3 is what the activity's result callback receives for this launch.
        this.newspaperView.startActivityForResult(intent, 3);
    }

    @Override
    public final void onClosed() {
        // The article is closed before its highlight in the render view is switched off.
        this.newspaperView.closeArticle();
        this.newspaperView.renderView.setHighlightCurrentArticle(false, this.article);
    }

    @Override
    public final void onCopy() {
        ArticleHelper.copyArticleToClipboard(this.article);
    }

    @Override
    public final void onCommentsCountChanged(String articleId, int commentCount) {
        NewspaperView.updateCommentsCount(this.newspaperView, articleId, commentCount, false);
    }

    @Override
    public final void onSearchStarted(SearchDatabase.SearchQuery searchQuery) {
    }

    @Override
    public final void onBookmarked(String bookmarkId) {
        // Needs a non-null article; onListen allows it to be null, but this does not.
        NewspaperView.bookmarkArticle(this.newspaperView, this.article.getKey(), bookmarkId, true);
    }

    @Override
    public final void onUserProfileRequested(SearchDatabase.SearchQuery searchQuery) {
        // A profile is shown only when smart flow is on, the article panel exists and the issue is
        // neither a preview nor hidden; otherwise the request is ignored.
        if (this.newspaperView.smartFlowEnabled && this.newspaperView.articleView != null && !this.newspaperView.issue.isPreview() && !this.newspaperView.issue.isHidden()) {
            this.newspaperView.articleView.showProfile(searchQuery);
            NewspaperView.notifyArticleChanged(this.newspaperView);
            this.newspaperView.setControlsVisible(true);
        }
    }

    @Override
    public final void onOpinionAdded(String opinion) {
        // Without an article panel the opinion is dropped.
        if (this.newspaperView.articleView != null) {
            this.newspaperView.articleView.showOpinion(opinion);
        }
    }
}
