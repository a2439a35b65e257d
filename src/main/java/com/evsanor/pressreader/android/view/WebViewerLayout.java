/*
 * A JavaScript-enabled WebView that reports load start, progress and title to one optional
 * listener. When a page finishes, the reported title is customTitle if set, otherwise the page's
 * own title. Pages with neither trigger no title report. On detach it drops its client and loads a
 * blank page.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewerLayout extends WebView {

	public interface LoadListener {
		void onLoadStarted();
		void onTitle(String title);
		void onProgress(int progress);
	}

	/**
	 * Takes precedence over the page title whenever it is non-empty.
	 */
	public String customTitle;
	public LoadListener listener;
	/**
	 * Refreshed from the WebView on each finished page.
	 */
	private String pendingTitle;

	public WebViewerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClients();
	}

	public WebViewerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClients();
	}

	public WebViewerLayout(Context context) {
		super(context);
		initClients();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initClients() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// With a customTitle set, customTitle is reported;
				// otherwise pendingTitle is used if non-empty.
				String title = null;
				pendingTitle = view.getTitle();

				if (!TextUtils.isEmpty(customTitle)) {
					title = customTitle;
				} else if (pendingTitle != null && pendingTitle.length() != 0) {
					title = pendingTitle;
				} else {
					// With no usable title, neither the listener nor the superclass callback is
					// called.
					return;
				}

				if (listener != null) {
					listener.onTitle(title);
				}

				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				if (listener != null) {
					listener.onLoadStarted();
				}
				super.onPageStarted(view, url, icon);
			}
		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (listener != null) {
					listener.onProgress(progress);
				}
				super.onProgressChanged(view, progress);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching the client first keeps the blank-page load from producing listener callbacks.
		setWebViewClient(null);
		loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
		super.onDetachedFromWindow();
	}
}
