package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

/**
 * The news feed screen: the text view with no issue, on the view the extra "mode" names (a
 * {@link ArticleHtmlController.ViewMode} name; top news when absent). A new intent for this screen
 * switches the view; going back from the first view closes the screen.
 */
public class Newsfeed extends BaseDrawerActivity {
    protected ArticleHtmlWebViewRoot articleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleView = (ArticleHtmlWebViewRoot) LayoutInflater.from(this).inflate(R.layout.article_html_webview_root, null);
        setContentView(articleView);
        setTitle(R.string.newsfeed);
        articleView.attachArticle(null, null, null, viewMode(getIntent()));
        articleView.listener = new ArticleHtmlWebViewRoot.ArticleCallbacks() {
            @Override
            public void onReady() {
                finish();
            }

            @Override
            public void onShow(Article article, boolean immediate, boolean preserveIssueList) {
                if (immediate) {
                    finish();
                }
            }

            @Override
            public void onHide() {
                // The feed has no page view behind it: it stays shown when it leaves its view.
                articleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMessage(String message) {
                setTitle(message == null || message.length() == 0 ? getString(R.string.newsfeed) : message);
            }
        };
    }

    static ArticleHtmlController.ViewMode viewMode(Intent intent) {
        String mode = intent != null ? intent.getStringExtra("mode") : null;
        try {
            return mode != null ? ArticleHtmlController.ViewMode.valueOf(mode) : ArticleHtmlController.ViewMode.TopNews;
        } catch (IllegalArgumentException e) {
            return ArticleHtmlController.ViewMode.TopNews;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (articleView.getArticleController() != null) {
            articleView.getArticleController().runJavaScript("TextViewAPI.clearHistory()");
            articleView.getArticleController().showView(viewMode(intent), null);
        }
    }

    @Override
    public void onBackPressed() {
        if (articleView.getArticleController() != null) {
            articleView.getArticleController().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (articleView.getArticleController() != null) {
            articleView.getArticleController().onActivityResult(requestCode, resultCode, data);
        }
    }
}
