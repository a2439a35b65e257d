/*
 * A full-screen translucent dialog that shows local or remote HTML in a JavaScript-enabled
 * WebView. It passes page calls made through "jwindow" to a TrialDialogController. The
 * controller's listener drives the dialog: navigation loads a page and pushes it onto a history
 * stack, completion releases the web view and dismisses, and close cancels. The Back key walks
 * that history stack. The dialog's cancel flags are mirrored into the controller, so the page's
 * closeDialog only works when the dialog could also be cancelled by the user.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.InputStream;
import java.util.Stack;

public final class WebViewDialog extends Dialog {
    /**
     * Tapping this root view cancels the dialog only when canceledOnTouchOutside is set.
     */
    public View rootLayout;
    /**
     * Set to null by release(). The bridge and the link handling check for null before using it.
     */
    public TrialDialogController controller;
    private WebView webView;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside;
    /**
     * Each loadPage pushes an entry, so the top of the stack is the current page.
     */
    private final Stack<HistoryEntry> history = new Stack<HistoryEntry>();

    final JsBridge jsBridge = new JsBridge();
    private final Activity activity;
    /**
     * Read on each page finish, so a change applies from the next page that loads.
     */
    public final Options options = new Options();
    private TextView titleView;

    /**
     * How the dialog shows its pages
     */
    public static final class Options {
        /**
         * Shows the title of each page above it
         */
        public boolean showTitle;
    }

    private WebViewDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;

        this.controller = new TrialDialogController(this.activity);
        this.setContentView(LayoutInflater.from(this.activity).inflate(R.layout.webview_dialog_layout, null));

        this.rootLayout = this.findViewById(R.id.layout_root);
        this.webView = (WebView) this.findViewById(R.id.webView);
        this.webView.setBackgroundColor(0xFFffff);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach only the @JavascriptInterface methods of jsBridge, under the name
        // "jwindow".
        this.webView.addJavascriptInterface(jsBridge, "jwindow");

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Uses the two-letter language code, but for Chinese the full locale string, so
                // regional variants stay distinct.
                String locale = java.util.Locale.getDefault().getLanguage().substring(0, 2);
                if (locale.equals("zh")) {
                    locale = java.util.Locale.getDefault().toString();
                }

                // evaluateJavascript is only available from KitKat, so older platforms run the
                // script through a javascript: URL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    WebViewDialog.this.webView.loadUrl("javascript:ResourceManager.init('" + Language.normalizeCode(locale) + "')");
                }
                else {
                    WebViewDialog.this.webView.evaluateJavascript("ResourceManager.init('" + Language.normalizeCode(locale) + "')", null);
                }
                if (options.showTitle) {
                    showPageTitle(view.getTitle());
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // External handling needs a live controller, the external-links flag, and a
                // non-empty URL. Anything else falls back to the default WebView behavior.
                if (WebViewDialog.this.controller != null &&
                        WebViewDialog.this.controller.externalLinksEnabled &&
                        url != null && url.length() != 0) {

                    if (!url.trim().toLowerCase().startsWith("http") && !url.trim().toLowerCase().startsWith("www")){
                        url = "http://" + url;
                    }
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient());

        this.controller.listener = new TrialDialogController.TrialListener() {
            @Override
            public void onNavigate(String relativePath) {
                WebViewDialog.this.loadPage(relativePath);
            }

            @Override
            public void onCompleted() {
                // release() runs right away. The dismiss is posted, so it runs after the current
                // command handler returns.
                WebViewDialog.this.release();
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebViewDialog.this.dismiss();
                    }
                });
            }

            @Override
            public void onClose() {
                WebViewDialog.this.cancel();
            }
        };

        this.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WebViewDialog.this.canceledOnTouchOutside) {
                    WebViewDialog.this.cancel();
                }
            }
        });

        // Runs last because setCancelable writes into the controller, which must already exist.
        // Every dialog therefore starts non-cancelable, and the page cannot close it.
        this.setCancelable(false);
    }

    public WebViewDialog(Activity activity, String relativePath) {
        this(activity);
        // The first page goes through the controller to the listener, which pushes the first
        // history entry.
        this.controller.openPage(relativePath);
    }

    /**
     * Sets whether this dialog is cancelable and updates whether the page
     * is allowed to close it.
     *
     * @param flag true if the dialog can be canceled, false otherwise.
     */
    @Override
    public final void setCancelable(boolean flag) {
        super.setCancelable(flag);
        this.cancelable = flag;
        setControllerCancelable();
    }

    private void setControllerCancelable() {
        // The page may close the dialog if either the normal cancel flag or the outside-touch flag
        // is set.
        WebViewDialog.this.controller.cancelable = WebViewDialog.this.canceledOnTouchOutside || this.cancelable;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled = false;
            // Needs at least two entries. The current page is popped, then the previous one is
            // popped and reloaded, which pushes it again. [A,B,C] becomes [A,B] showing B.
            if (this.history.size() > 1) {
                this.history.pop();

                HistoryEntry entry = this.history.pop();
                String url = entry.url;
                if (url != null) {
                    this.loadPage(url);
                }
                else {
                    // An entry without a URL is reloaded from its raw resource. If reading fails,
                    // an empty page is loaded but the entry is still pushed back.
                    int rawResourceId = entry.rawResourceId;
                    if (rawResourceId != 0) {
                        String html = "";
                        InputStream inputStream = null;
                        try {
                            inputStream = PressReaderApplication.instance.getResources().openRawResource(rawResourceId);
                            html = FileUtils.readAllLines(inputStream).toString();
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                        finally {
                            FileUtils.closeQuietly(inputStream);
                        }
                        HistoryEntry historyEntry = new HistoryEntry();
                        historyEntry.rawResourceId = rawResourceId;
                        this.history.push(historyEntry);
                        this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                    }
                }
                handled = true;
            }

            // With fewer than two entries, Back falls through to the Dialog default.
            return !handled && super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void setCanceledOnTouchOutside(boolean flag) {
        // Outside-touch cancelling only works on a cancelable dialog, so enabling it turns
        // cancelable on as well.
        if (flag && !this.cancelable) {
            this.setCancelable(true);
        }
        super.setCanceledOnTouchOutside(flag);
        this.canceledOnTouchOutside = flag;
        setControllerCancelable();
    }

    private void release() {
        if (this.webView != null) {
            // Detaching the client first keeps onPageFinished from running for the blank page.
            this.webView.setWebViewClient(null);
            this.webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }
        // With the controller gone, later bridge calls are ignored.
        this.controller = null;
    }

    @Override
    public final void onDetachedFromWindow() {
        this.release();
        super.onDetachedFromWindow();
    }

    private void showPageTitle(String title) {
        // The title view is created once and added on top of the content. Later calls only change
        // its text.
        if (titleView == null) {
            titleView = new TextView(getContext());
            titleView.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            titleView.setGravity(Gravity.CENTER);
            int padding = DisplayUtils.dpToPx(16);
            titleView.setPadding(padding, padding, padding, padding);
            addContentView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        titleView.setText(title);
    }

    private void loadPage(String relativePath) {
        HistoryEntry entry = new HistoryEntry();
        entry.url = relativePath;
        this.history.push(entry);

        if (relativePath.toLowerCase().startsWith("http")) {
            this.webView.loadUrl(relativePath);
        }
        else {
            this.webView.loadUrl("file://" + (relativePath.startsWith("/") ? "" : "/") + relativePath);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private final class JsBridge {
        @JavascriptInterface
        @SuppressWarnings("UnusedDeclaration")
        public void call(String params) {
            // The page calls this off the main thread. The controller posts the actual work to the
            // main handler.
            if (WebViewDialog.this.controller != null) {
                controller.call(params);
            }
        }
    }

    public static WebViewDialog createForCache(Activity activity) {
        // Opens the alert page with both cancel flags off, so the controller's cancelable is false
        // and closeDialog is ignored.
        WebViewDialog dialog = new WebViewDialog(activity, OnlineResource.dialogs.getAlertFile().getAbsolutePath());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * An entry holds either a URL or a raw resource id. onKeyDown checks the URL first.
     */
    final private static class HistoryEntry {
        public String url;
        public int rawResourceId;
    }
}
