/*
 * Builds a full-screen web layout with a horizontal progress bar over its top edge, registers
 * itself as the layout's load listener and loads the URL from the intent. The load callbacks show
 * the bar, move it and set the screen title.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.view.WebViewerLayout;

/**
 * Shows the web page of the "WEB_URL" extra (about us, blog, help and the pages the reader links
 * to), with the page's title and a loading bar. Back walks the page history first.
 */
public class WebViewer extends AuthBaseActivity implements WebViewerLayout.LoadListener {
    private WebViewerLayout webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        webView = new WebViewerLayout(this);
        // Set before loadUrl so that the first page's callbacks already reach this activity.
        webView.listener = this;
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Added after the web layout, so the frame draws it above the page at the top edge.
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String url = getIntent().getStringExtra("WEB_URL");
        // Without the extra nothing is loaded and the page area stays empty.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen at once, unlike Back, which steps through the page history
            // first.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLoadStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onProgress(int progress) {
        progressBar.setProgress(progress);
        // Values run from 0 to 100 to match setMax. At 100 the bar is hidden until onLoadStarted
        // shows it again for the next page.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }
}
