/*
 * Runs a web sign-in inside a dialog and turns its end into one callback. onCreate builds the
 * WebView, attaches the client and loads the start url. From then on the client's hooks pass every
 * address through handleReturnUrl, which calls finish once the app's own scheme shows up. Closing
 * the dialog goes through cancel instead. The shared done flag is what stops a second outcome from
 * reaching the callback.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.R;

/**
 * Shows a sign-in or authorization page of the web service in a full-window WebView. The page ends
 * the flow by going to the app's own address ("&lt;scheme&gt;://..."): with an "error" parameter it
 * failed, without one it succeeded. A page that fails to load fails the flow; closing the dialog
 * cancels it. The callback hears exactly one of these.
 */
public class AuthWebDialog extends Dialog {
    /**
     * The client the page runs with, set by the caller before {@link #show()}; an
     * {@link AuthWebViewClient} when left null.
     */
    public WebViewClient webViewClient;
    /**
     * Page loaded first by onCreate; kept from construction because the WebView only exists once
     * onCreate runs.
     */
    private final String url;
    private final ShareCallbacks.AuthWebCallback callback;
    /**
     * Null until onCreate, which is why onStop checks it.
     */
    private WebView webView;
    /**
     * Set by whichever of cancel or finish runs first; both return without calling back once it is
     * true, so a redirect seen twice or a close after success is silent.
     */
    private boolean done;

    public AuthWebDialog(Context context, String url, ShareCallbacks.AuthWebCallback callback) {
        super(context);
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A caller-supplied client ends the flow only if it calls handleReturnUrl or finish
        // itself, since those are the only paths to the callback besides cancel.
        webView.setWebViewClient(webViewClient != null ? webViewClient : new AuthWebViewClient());
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The dialog window is stretched too, because a MATCH_PARENT content view alone stays
        // inside the dialog's default width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url);
    }

    @Override
    public void cancel() {
        // Marks the flow as ended before calling onCancel. A finish already run leaves this a
        // plain close with no second callback.
        if (!done) {
            done = true;
            if (callback != null) {
                callback.onCancel();
            }
        }
        // Runs even when done was already set, so the dialog still closes.
        super.cancel();
    }

    @Override
    protected void onStop() {
        if (webView != null) {
            webView.stopLoading();
        }
        super.onStop();
    }

    final void finish(boolean success) {
        if (done) {
            return;
        }
        done = true;
        // Dismissed before the callback, so a callback that opens another screen does not find
        // this dialog still showing.
        dismiss();
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * True when the url is the app's own address, which ends the flow.
     */
    final boolean handleReturnUrl(String address) {
        String scheme = getContext().getString(R.string.scheme);
        if (address == null || !address.toLowerCase().startsWith(scheme.toLowerCase() + "://")) {
            return false;
        }
        finish(Uri.parse(address).getQueryParameter("error") == null);
        return true;
    }

    /**
     * Keeps the pages in the dialog and ends the flow at the app's own address or a load error.
     */
    public class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String address) {
            // Returning false for other addresses lets the WebView load them itself, which keeps
            // the whole sign-in inside the dialog.
            return handleReturnUrl(address);
        }

        @Override
        public void onPageStarted(WebView view, String address, android.graphics.Bitmap favicon) {
            // A load started by loadUrl or by some redirects does not pass through
            // shouldOverrideUrlLoading, so the return address is checked here too. Loading is then
            // stopped so the WebView does not try to open the app's own scheme.
            if (handleReturnUrl(address)) {
                view.stopLoading();
                return;
            }
            super.onPageStarted(view, address, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error this callback reports fails the flow at once, whatever the error code
            // or failing url.
            finish(false);
        }
    }
}
