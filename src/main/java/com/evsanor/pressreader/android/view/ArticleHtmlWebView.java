/*
 * Inflates a layout holding a WebView and keeps an ArticleHtmlController, calling init when one is
 * set and destroy when the view detaches. On detach the web view is also cleared and its field
 * nulled, so getWebView returns null afterwards.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;

public class ArticleHtmlWebView extends LinearLayout {

	WebView webView;
	private ArticleHtmlController articleController;

	public ArticleHtmlWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.article_html_webview_layout, this);

		this.webView = (WebView) this.findViewById(R.id.article_html_webView);
	}

	public ArticleHtmlController getArticleController() {
		return articleController;
	}

	/**
	 * Replacing or clearing the controller does not destroy the previous one; only detaching does.
	 */
	public void setArticleController(ArticleHtmlController articleController) {
		this.articleController = articleController;
		if (this.articleController != null) {
			articleController.init();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (this.articleController != null) {
			this.articleController.destroy();
			this.articleController = null;
		}
		if (this.webView != null) {
			this.webView.setWebViewClient(null);
			// Loading a blank page replaces the article before the reference is dropped.
			this.webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
			this.webView = null;
		}
		super.onDetachedFromWindow();
	}
	
	public WebView getWebView() {
		return webView;
	}
}
