package com.evsanor.pressreader.android;

import android.content.Intent;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.textview.TextViewDialog;

/**
 * Text-view listener that can also open the whole issue at this article or page.
 */
final class IssueTextViewListener implements TextViewDialog.TextViewListener {
    final Article article;
    final int pageNumber;
    final NewspaperView newspaperView;

    IssueTextViewListener(NewspaperView newspaperView, Article article, int pageNumber) {
        this.newspaperView = newspaperView;
        this.article = article;
        this.pageNumber = pageNumber;
    }

    @Override
    public final void onShowArticle() {
        this.newspaperView.accept(this.article);
    }

    @Override
    public final void onOpenIssue() {
        Intent intent = PressReaderApplication.instance.getSharedState().radioIntent(this.newspaperView.issue.getTitle(), this.newspaperView.issue.getYear(), this.newspaperView.issue.getDateString(), this.newspaperView.issue.getServiceName(), true);
        // The article's region id is sent when an article exists; otherwise the page number.
        if (this.article != null) {
            intent.putExtra("issue_article_id", this.article.getRegionId());
        } else {
            intent.putExtra("issue_page", this.pageNumber);
        }
        // Started with request code 3 so the result can be matched.
        this.newspaperView.startActivityForResult(intent, 3);
    }

    @Override
    public final void onClose() {
        this.newspaperView.closeArticle();
        this.newspaperView.renderView.setHighlightCurrentArticle(false, this.article);
    }

    @Override
    public final void onCopy() {
        ArticleHelper.copyArticleToClipboard(this.article);
    }

    @Override
    public final void onCommentsCountChanged(String str, int i) {
        NewspaperView.updateCommentsCount(this.newspaperView, str, i, false);
    }

    @Override
    public final void onSearchStarted(SearchDatabase.SearchQuery searchQuery) {
    }

    @Override
    public final void onBookmark(String str) {
        // Needs a non-null article; onOpenIssue allows it to be null, but this does not.
        NewspaperView.bookmarkArticle(this.newspaperView, this.article.getKey(), str, true);
    }

    @Override
    public final void onSearch(SearchDatabase.SearchQuery searchQuery) {
        if (this.newspaperView.smartFlowEnabled && this.newspaperView.articleView != null && !this.newspaperView.issue.isPreview() && !this.newspaperView.issue.isHidden()) {
            this.newspaperView.articleView.openSearchResult(searchQuery);
            NewspaperView.notifyArticleChanged(this.newspaperView);
            this.newspaperView.setControlsVisible(true);
        }
    }

    @Override
    public final void onTextUpdated(String str) {
        if (this.newspaperView.articleView != null) {
            this.newspaperView.articleView.updateText(str);
        }
    }
}
