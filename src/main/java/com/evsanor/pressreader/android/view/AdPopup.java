/*
 * Shows a web advertisement in a PopupWindow docked to one screen edge, with the edge taken from
 * the ad config. The constructor turns the config's openFrom into a gravity. It then posts a
 * runnable to the anchor view that builds the WebView, sizes the window for the ad's edge and
 * loads the URL for the current orientation. AdShowTask and AdDismissTask are TimerTasks that post
 * showAtLocation and dismiss through the same anchor, so popup changes run on the anchor's UI
 * thread rather than the Timer thread. A show task can only be built from an existing popup, so
 * its post is queued after the setup runnable.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.xmlmodel.OpenMode;
import com.evsanor.pressreader.android.core.xmlmodel.ViewConfig;

import java.util.Timer;
import java.util.TimerTask;

public final class AdPopup extends PopupWindow {

    private final String tag = "Advertisement Popup";
    public ViewConfig ad;
    /**
     * Gravity from OpenMode.toGravity, passed to showAtLocation by AdShowTask; it stays 0 if that
     * conversion throws.
     */
    int layoutSize ;

    private Context context;
    private WebView webView;

    public Timer timer;

    /**
     * Serves both as the handler for posting work to the UI thread and as the window token parent
     * for showAtLocation.
     */
    View anchor;

    public AdPopup(final Context context, final View anchor, final ViewConfig ad) {
        super(context);
        this.context = context;
        this.ad = ad;
        this.anchor = anchor;
        try{
            // A failed conversion is only printed, so the popup is still built and later shown
            // with gravity 0.
            this.layoutSize = OpenMode.toGravity(ad.openFrom);
        }catch (Exception e){
            e.printStackTrace();
        }
        // All view work is deferred to the anchor's thread, where WebView creation and PopupWindow
        // changes are allowed.
        this.anchor.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                webView = new WebView(context);
                setContentView(webView);

                Pair<Integer,Integer> windowDim = ViewUtils.getScreenSize();

                boolean portrait = ViewUtils.isLandscape() == 0;
                // Modes three and four are the side placements, where the ad is sideLengthPx wide
                // and full screen height; other modes are full width and sideLengthPx tall. On a
                // 1080x1920 screen, a side ad with sideLengthPx 300 becomes 300x1920.
                boolean sideAd = (AdPopup.this.ad.openFrom == OpenMode.MODE_THREE || AdPopup.this.ad.openFrom == OpenMode.MODE_FOUR) ;

                if (portrait) {
                    setWidth(sideAd ? AdPopup.this.ad.sideLengthPx : windowDim.first);
                    setHeight(sideAd ? windowDim.second : AdPopup.this.ad.sideLengthPx);
                } else {
                    setWidth(sideAd ? AdPopup.this.ad.sideLengthPx : windowDim.first);
                    setHeight(sideAd ? windowDim.second : AdPopup.this.ad.sideLengthPx);
                }
                if (webView == null) {
                    Log.w(tag, "Web view not found");
                    return;
                }
                // Links followed inside the ad load in this same WebView instead of starting
                // another app.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        view.loadUrl(url);
                        return true;
                    }
                });
                // Returning true consumes every touch, so the WebView's own touch handling never
                // runs.
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                webView.getSettings().setJavaScriptEnabled(true);

                // Load URL.
                String url = portrait ? AdPopup.this.ad.portraitUrl : AdPopup.this.ad.landscapeUrl;

                webView.loadUrl(url);
            }
        });
    }

    /**
     * Timer callback that hops to the UI thread and shows the popup with PopupAnimation at the
     * stored gravity with zero offsets.
     */
    public static final class AdShowTask extends TimerTask {
        final AdPopup popup;
        
        public AdShowTask(final AdPopup popup) {
            super();
            this.popup = popup;
        }

        @Override
        public void run() {
                popup.anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        popup.setAnimationStyle(R.style.PopupAnimation);
                        popup.showAtLocation(popup.anchor, popup.layoutSize, 0, 0);
                    }
                });
        }
    }
    /**
     * Timer callback that hops to the UI thread to dismiss the popup, since dismiss must not run
     * on the Timer thread.
     */
    public static final class AdDismissTask extends TimerTask {
        final AdPopup popup;

        public AdDismissTask(final AdPopup popup) {
            super();
            this.popup = popup;
        }

        @Override
        public void run() {
                popup.anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();

                    }
                });
        }
    }

}
