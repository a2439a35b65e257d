/*
 * Looks up one article of the library's current item by the key in the intent and shows it full
 * screen in an ArticleLayout. If the issue, its article list, the key or the article is missing,
 * the screen finishes with result 1 straight away.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;

import com.evsanor.pressreader.android.article.ArticleLayout;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

/**
 * The article screen the reader opens when the SmartFlow view is off: one article of the open
 * issue (the library's current item), found by the key in the extra {@link #EXTRA_ARTICLE_ID} and
 * shown in an {@link ArticleLayout}. It hands the reader back the article's page and key (result 0
 * with {@link #EXTRA_PAGE_NUMBER} and {@link #EXTRA_ARTICLE_ID}), or result 1 when there is no
 * such issue or article.
 */
public class ArticleView extends BaseDrawerActivity {
    public static final String EXTRA_ARTICLE_ID = "com.evsanor.pressreader.android.ArticleId";
    public static final String EXTRA_PAGE_NUMBER = "com.evsanor.pressreader.android.PageNumber";

    protected MyLibraryItem currentIssue;
    protected Article currentArticle;
    protected ArticleLayout articleLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentIssue = PressReaderApplication.instance.getMyLibrary().currentItem;
        String key = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
        if (currentIssue != null && currentIssue.articleList != null && key != null) {
            currentArticle = currentIssue.articleList.findArticle(key);
        }
        // Covers every failed lookup: no current issue, no article list, no key, or no article
        // with that key.
        if (currentArticle == null) {
            setResult(1);
            finish();
            return;
        }
        // The result is set before anything is shown, so any later exit, such as back, returns the
        // article key and page. RESULT_CANCELED is the value 0.
        setResult(RESULT_CANCELED, new Intent()
                .putExtra(EXTRA_ARTICLE_ID, currentArticle.getKey())
                .putExtra(EXTRA_PAGE_NUMBER, currentArticle.section.pageNumber));
        setTitle(currentIssue.getTitle());
        articleLayout = new ArticleLayout(this, null);
        setContentView(articleLayout);
        articleLayout.setArticle(currentArticle, null, null);
    }
}
