/*
 * Inflates a layout holding a WebViewEx, makes it transparent, and returns it as a plain WebView.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;

public class OrderHotZoneLogo extends RelativeLayout {
	private WebViewEx webView;
	
	public OrderHotZoneLogo(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.order_hot_zone_logo, this);
		
		// The layout's view with this id must be a WebViewEx, or the cast fails.
		webView = (WebViewEx)findViewById(R.id.webHotZoneLogo);
		webView.setTransparent(true);
	}
	public WebView getWebView() {
		return webView;
	}
}
