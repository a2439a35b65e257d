/*
 * Plays a video inside a WebView placed over a rectangle of the parent view. A transparent overlay
 * as large as the parent catches touches and forwards those inside the video rectangle to the
 * WebView, shifted into its coordinates. When a page finishes loading, a tap is synthesized at the
 * video's center. HTML full-screen custom views are attached to the parent. setLayoutParams stores
 * the current geometry in currentParams and copies its size onto the WebView; both the overlay and
 * the synthetic tap read that geometry.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

@SuppressLint("ViewConstructor")
public class VideoWebView extends BaseVideoView {
    private WebView webView;
    /**
     * Latest layout params, in parent coordinates; read by the overlay hit test and the synthetic
     * tap.
     */
    private FrameLayout.LayoutParams currentParams;
    private View touchOverlay;

    public VideoWebView(Context context, final ViewGroup parent, RectF originalLayout, boolean alwaysFullScreen, VideoCallback callback) {
        super(context);
        this.alwaysFullScreen = alwaysFullScreen;
        this.callback = callback;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.webview_video_view, this);

        final View viewerContainer = parent.findViewById(R.id.newspaperview_window_content);
        // Assumes the viewer container is a ViewGroup; its first child receives forwarded
        // touchscreen events.
        final View contentView = ((ViewGroup) viewerContainer).getChildAt(0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(parent.getWidth(), parent.getHeight());
        touchOverlay = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only non-move events strictly inside the rectangle go to the WebView. With
                // leftMargin 50 and width 300, x must lie between 50 and 350, and x = 200 arrives
                // as 150.
                if (event.getAction() != MotionEvent.ACTION_MOVE
                        && event.getX() > currentParams.leftMargin
                        && event.getX() < currentParams.width + currentParams.leftMargin
                        && event.getY() > currentParams.topMargin
                        && event.getY() < currentParams.height + currentParams.topMargin) {
                    // The copy carries the shifted coordinates, so the original event keeps its
                    // parent coordinates when it is forwarded to the page content.
                    MotionEvent e = MotionEvent.obtain(event);
                    e.setLocation(e.getX() - currentParams.leftMargin, e.getY() - currentParams.topMargin);
                    webView.dispatchTouchEvent(e);
                }
                // Touchscreen events are also passed on to the page content
                if (event.getSource() == 4098 && !VideoWebView.this.alwaysFullScreen) {
                    contentView.dispatchTouchEvent(event);
                }
                // Every touch is consumed here, so views under the overlay get events only through
                // the dispatches above.
                return true;
            }
        };
        touchOverlay.setLayoutParams(params);
        // Index 1 places the overlay directly above the parent's first child.
        parent.addView(touchOverlay, 1);

        webView = new WebView(context);
        // Initial size from the rectangle; setBounds at the end of the constructor then applies
        // margins and syncs the size.
        webView.setLayoutParams(new FrameLayout.LayoutParams((int) (originalLayout.right - originalLayout.left),
                (int) (originalLayout.bottom - originalLayout.top)));

        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient() {
            private View customView;

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // In permanent full-screen mode the page's custom view is never attached; the
                // callback is notified while playing.
                if (VideoWebView.this.alwaysFullScreen) {
                    if (playing) {
                        VideoWebView.this.callback.onFullScreenChanged();
                    }
                    return;
                }
                customView = view;
                webView.setVisibility(GONE);
                fullScreen = true;
                // The custom view fills the parent on a black background while the WebView is
                // hidden behind it.
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                view.setBackgroundResource(R.color.black);
                parent.addView(view);
            }

            @Override
            public void onHideCustomView() {
                if (VideoWebView.this.alwaysFullScreen) {
                    if (playing) {
                        VideoWebView.this.callback.onFullScreenChanged();
                    }
                    return;
                }
                // Removes the view only if it is still attached.
                if (customView != null && customView.getParent() != null) {
                    parent.removeView(customView);
                }
                fullScreen = false;
                webView.setVisibility(VISIBLE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posting defers the tap until after the current layout pass.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Simulate a tap at the center of the web view
                        long now = SystemClock.uptimeMillis();
                        int w = currentParams.width;
                        int h = currentParams.height;
                        int l = currentParams.leftMargin;
                        int t = currentParams.topMargin;

                        // Down and up fall 101 ms apart at the rectangle's center in parent
                        // coordinates. With l 40, t 100, w 320 and h 180, both land at (200, 190).
                        MotionEvent down = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, l + w / 2, t + h / 2, 0);
                        MotionEvent up = MotionEvent.obtain(now + 101, now + 300, MotionEvent.ACTION_UP, l + w / 2, t + h / 2, 0);

                        parent.dispatchTouchEvent(down);
                        parent.dispatchTouchEvent(up);
                    }
                });
            }
        });

        FrameLayout root = (FrameLayout) findViewById(R.id.root_view);
        root.addView(webView, 0);

        setBounds(originalLayout);
    }

    @Override
    public void setBounds(RectF rect) {
        // Converts the rectangle to size plus margins. For example, (10, 20, 330, 200) becomes
        // 320×180 at left 10, top 20.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rect.right - rect.left),
                (int) (rect.bottom - rect.top));
        params.leftMargin = (int) rect.left;
        params.topMargin = (int) rect.top;
        setLayoutParams(params);
    }

    @Override
    public boolean isFullScreen() {
        return alwaysFullScreen || fullScreen;
    }

    /**
     * Runs only once webView is set: from setBounds at the end of the constructor, and later from
     * the parent that adds or recycles this view.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The caller's params object is overwritten with display size at the origin, whatever
        // bounds were asked for.
        if (alwaysFullScreen) {
            Point point = DisplayUtils.getRealDisplaySize(getContext());
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = point.x;
            layoutParams.height = point.y;
        }
        super.setLayoutParams(params);
        currentParams = (FrameLayout.LayoutParams) params;
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // Only the size is copied to the WebView; its own margins stay as they are inside the root
        // layout.
        webParams.width = params.width;
        webParams.height = params.height;
        webView.setLayoutParams(webParams);
    }

    @Override
    public void playVideo(String url) {
        playing = true;
        // Any value not starting with "http" (which also matches "https") is appended to the embed
        // base path as a video id.
        if (!url.startsWith("http")) {
            url = "https://www.youtube.com/embed/" + url;
        }
        webView.loadUrl(url);
    }

    @Override
    public void stopPlayback(ViewGroup parent) {
        webView.clearCache(true);
        webView.clearHistory();
        // Clearing the document stops the page's playback without destroying the WebView.
        webView.loadUrl("javascript:document.open();document.close();");
        // Must be the same parent that was passed to the constructor, since the overlay was added
        // there.
        parent.removeView(touchOverlay);
        playing = false;
    }
}
