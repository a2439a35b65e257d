/*
 * Hosts a full-window translucent WebView that loads a local popups page and acts as a two-way
 * bridge between native screens and the page's TextViewAPI scripts. The public show methods (hot
 * zone, comments, context menu, advanced search) retry every 250 ms behind a progress dialog until
 * updateNetworkState sets pageReady. They then show the dialog with the WebView hidden and send a
 * command to the page. The page calls back through the "jwindow" interface: call() parses a
 * command string, posts UI work to the main handler and forwards results to the TextViewListener.
 * Every script goes through runJavaScript, which drops scripts once the activity is finishing. The
 * dialog also listens for service changes so it can re-pick its Service and refresh the page's
 * online state.
 */
package com.evsanor.pressreader.android.textview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.sharing.AuthWebDialog;
import com.evsanor.pressreader.android.core.sharing.ShareCallbacks;
import com.evsanor.pressreader.android.core.sharing.ShareLauncher;
import com.evsanor.pressreader.android.core.sharing.types.ShareType;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.core.util.SocketServer;
import com.evsanor.pressreader.android.externalauth.AuthProvider;
import com.evsanor.pressreader.android.externalauth.SocialAuthManager;
import com.evsanor.pressreader.android.search.SearchDatabase.SearchQuery;
import com.evsanor.pressreader.android.search.SearchLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class TextViewDialog extends Dialog implements ServiceMonitor.ServiceListener {
    /**
     * The one page instance for the dialog's whole lifetime; every script reaches it through
     * runJavaScript on the main thread.
     */
    private final WebView webView;
    /**
     * Kept as a field so onActivityResult can hand file-chooser results back to it.
     */
    private final FileChooserClient chromeClient;
    private final MyLibraryItem issue;
    /**
     * Public and replaced by onServicesChanged; it may be null, and then the page is told it is a
     * device account and bookmark sharing is reported off.
     */
    public Service service;
    private final Activity activity;
    public final ActionsConfig actionsConfig;
    /**
     * True until the first show(). The hot zone, comments and context menu entry points call
     * show() only while it is still set, whereas showAdvancedSearch shows whenever the dialog is
     * not showing.
     */
    private boolean showPending = true;
    /**
     * Volatile because updateNetworkState can set it from a task on the common queue while the
     * show methods read it on the main thread. It starts false, so the first show calls wait until
     * the page reports ready.
     */
    private volatile boolean pageReady;
    /**
     * Created by showAdvancedSearch and merged with page data when the page answers startSearch,
     * so showAdvancedSearch has to run before that answer arrives.
     */
    private SearchQuery searchQuery;
    /**
     * Created lazily by showProgress while waiting for the page. It is dismissed and cleared when
     * the page sends modalSet.
     */
    private ProgressDialog progressDialog;
    /**
     * Makes dismiss's side effects run once per show. It also stops the 250 ms retry loops once
     * the dialog has been closed, for example by cancelling the progress dialog.
     */
    private boolean dismissed;
    /**
     * Set only when the page asks for external authentication; until then onActivityResult has
     * nothing to forward to it.
     */
    private SocialAuthManager authManager;

    /**
     * Builds the action flags from the issue and the app config, then creates the WebView, wires
     * the bridge and clients, starts loading popups.html and subscribes to session changes. The
     * dialog is not shown here; the show methods do that once the page is ready.
     */
    @SuppressLint("AddJavascriptInterface")
    public TextViewDialog(final Activity activity, final MyLibraryItem issue, final Service service) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.issue = issue;
        this.service = service;
        this.activity = activity;

        // Online-only actions need a live service without a custom URL. For example, in offline
        // mode or with a null service, every sharing flag, commenting and bookmarks end up false
        // and voting is disabled.
        boolean useArticleList = !PressReaderApplication.instance.getAppConfig().isOfflineMode()
                && service != null && !service.hasCustomUrl()
                && !PressReaderApplication.instance.getSessionManager().hasAvailableService();

        // Every field is assigned below, so none of the all-true constructor defaults survive into
        // actionsConfig.
        ActionsConfig config = new ActionsConfig();
        AppConfig appConfig = PressReaderApplication.instance.getAppConfig();
        // Voting is disabled if any one of these holds. It stays enabled only with useArticleList,
        // a non-null issue that is not starred, and rate-us shown.
        config.voteDisabled =
                !useArticleList
                || (issue == null)
                || issue.isStarred()
                || !appConfig.showsRateUs();

        // Copying and listening depend only on the issue and not on useArticleList, so they can
        // stay on in offline mode.
        config.copying =
                issue != null && !issue.isFavorite();
        config.listening = issue != null && issue.canReadWithoutPurchase();
        config.generalSharing =
                useArticleList && issue != null && !appConfig.hasPrintEdition();
        // Each share target needs useArticleList and an issue, and is switched off by its own
        // per-issue flag.
        config.facebookSharing = useArticleList && issue != null && !issue.canSave();
        config.twitterSharing = useArticleList && issue != null && !issue.canShare();
        config.emailSharing = useArticleList && issue != null && !issue.canRead();
        config.instapaperSharing = useArticleList && issue != null && !issue.canEdit();
        config.evernoteSharing = useArticleList && issue != null && !issue.canPrint();
        config.onenoteSharing = useArticleList && issue != null && !issue.canAccessAll();
        config.commenting =
                useArticleList && issue != null && !issue.isSpecial() && PressReaderApplication.instance.getAppConfig().isSmartFlowActive();
        // Printing and text view are always off here and page view is always on, whatever the
        // issue.
        config.printing = false;
        config.pageViewing = true;
        config.textViewing = false;
        // Bookmarks require general sharing, so they inherit its dependence on useArticleList and
        // on the print-edition setting.
        config.bookmarksEnabled = config.generalSharing && appConfig.isBookmarks();
        actionsConfig = config;

        webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);
        // 0xffffff has a zero alpha byte, so the WebView background is fully transparent and the
        // translucent theme shows through.
        webView.setBackgroundColor(0xffffff);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
             settings.setAllowUniversalAccessFromFileURLs(true);
        // The page reaches JsBridge as window.jwindow; release() removes it again.
        webView.addJavascriptInterface(new JsBridge(), "jwindow");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    activity.startActivity(i);
                } else if (url.startsWith("http") && activity != null) {
                    // The message has the URL substituted into it, and each occurrence of the
                    // fixed brand text is then replaced with the localized app name.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name).setMessage(activity
                            .getString(R.string.navigate_external_link, url)
                            .replace("PressReader", activity.getString(R.string.app_name))
                    )
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // If no app can open the URL, the failure is only logged; the
                                    // confirmation dialog is already closed by then.
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                } else {
                    // Other schemes, file: included, get the default result, which lets the
                    // WebView load them itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });

        // Its activity results come back through onActivityResult, which the hosting activity has
        // to forward.
        chromeClient = new FileChooserClient(TextViewDialog.this.activity);
        webView.setWebChromeClient(chromeClient);
        String path = new File(OnlineResource.onlineViewFiles.getDirectory(), "popups.html").getAbsolutePath();
        webView.loadUrl("file://" + (path.startsWith("/") ? "" : "/") + path + (path.endsWith("popups.html")?"?systemName=Android":""));
        // Registers for onServicesChanged; release() is the matching unregister.
        PressReaderApplication.instance.getSessionManager().addListener(this);
    }

    /**
     * Tears down in order: unsubscribe, remove the bridge so the page can no longer call in, blank
     * the page, then dismiss. The dismiss still posts the hide script and notifies the listener if
     * the dialog had not already been dismissed.
     */
    public void release() {
        PressReaderApplication.instance.getSessionManager().removeListener(this);
        // removeJavascriptInterface is only available above Gingerbread MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            webView.removeJavascriptInterface("jwindow");
        webView.loadUrl("about:blank");
        this.dismiss();
    }

    /**
     * Waits for the page, shows the dialog with the WebView hidden, then asks the page to run its
     * hot-zone check. The page makes the WebView visible later by sending modalSet.
     */
    public void showHotZone() {
        // Until pageReady is set, the call re-posts itself every 250 ms behind a progress dialog.
        // The loop ends once dismissed is true, for example after the user cancels that progress
        // dialog.
        if (!pageReady) {
            showProgress();
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed)
                        showHotZone();
                }
            }, 250);
            return;
        }
        // The dialog is shown with the WebView invisible; modalSet turns it visible 250 ms after
        // the page asks.
        if (showPending && !isShowing() && !activity.isFinishing()) {
            show();
            webView.setVisibility(View.INVISIBLE);
        }
        // Queues an online-state refresh, then sends the page command through
        // runJavaScriptDelayed, 500 ms later.
        updateNetworkState(false);
        runJavaScriptDelayed(String.format("TextViewAPI.FullCheckHotZoneDialog()"));
    }

    /**
     * Uses the same wait-and-show pattern as showHotZone, then records an analytics screen and
     * asks the page to open the comment input. The article must not be null, because its title is
     * read.
     */
    public void showComments(final Article article) {
        if (!pageReady) {
            showProgress();
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed)
                        showComments(article);
                }
            }, 250);
            return;
        }
        if (showPending && !isShowing() && !activity.isFinishing()) {
            show();
            webView.setVisibility(View.INVISIBLE);
        }
        updateNetworkState(false);
        PressReaderApplication.instance.getAnalyticsTracker().setCurrentScreen(activity, "Comments list for " + article.getDisplayTitle(), "PR_Comments");
        // The article is serialized with no selected text.
        runJavaScriptDelayed(String.format("TextViewAPI.ShowCommentInput(%s)", ArticleHelper.buildArticleJson(article, null)));
    }

    /**
     * Coordinates arrive in device pixels and are divided by DisplayUtils.density for the page;
     * for example, x=300 at density 2.0 is sent as 150. A null article is sent as the literal
     * null, and the listen-item update is skipped.
     */
    public void showContextMenu(final Article article, final int x, final int y, final String selectedText, final int selectionMode) {
        if (!pageReady) {
            showProgress();
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed)
                        showContextMenu(article, x, y, selectedText, selectionMode);
                }
            }, 250);
            return;
        }
        if (showPending && !isShowing() && !activity.isFinishing()) {
            show();
            webView.setVisibility(View.INVISIBLE);
        }
        updateNetworkState(false);
        // Unlike the other entry points, this command is posted at once rather than after the 500
        // ms delay.
        runJavaScript(String.format("TextViewAPI.ShowContextMenu(%s ," +
                        "{ x:%s, y:%s }, %s)",
                article != null ? ArticleHelper.buildArticleJson(article, selectedText) : "null",
                (int) (x * 1.0f / DisplayUtils.density),
                (int) (y * 1.0f / DisplayUtils.density),
                selectionMode));
        // The page's listen item is enabled with 1 or disabled with 0 according to
        // article.enabled.
        if (article != null)
            runJavaScript(String.format("TextViewAPI.enableContextMenuItem('listen', %s)", (article.enabled ? 1 : 0)));
    }

    /**
     * Unlike the other entry points, this shows the dialog whenever it is not showing, not only
     * before the first show. It also keeps a fresh SearchQuery that the page's startSearch data is
     * later merged into.
     */
    public void showAdvancedSearch(final String query) {
        if (!pageReady) {
            showProgress();
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed)
                        showAdvancedSearch(query);
                }
            }, 250);
            return;
        }
        if (!isShowing() && !activity.isFinishing()) {
            show();
            webView.setVisibility(View.INVISIBLE);
        }
        updateNetworkState(false);
        // Replaces any earlier query, so results from a previous search dialog are not carried
        // over.
        searchQuery = new SearchQuery(query);
        runJavaScriptDelayed(String.format("TextViewAPI.ShowAdvSearchDialog(%s)", searchQuery.toString()));
    }

    /**
     * Reads displayOptions on every call, so changes apply from the next show. It clears
     * showPending and dismissed, so a later dismiss runs its side effects again.
     */
    @Override
    public void show() {
        if (displayOptions.fullScreenEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!displayOptions.fadeOutEnabled) {
            // An animation resource of 0 means none, so the window appears and disappears at once.
            getWindow().setWindowAnimations(0);
        }
        super.show();
        showPending = false;
        dismissed = false;
    }

    /**
     * super.dismiss() always runs, but the page hide script and onClosed run only once until the
     * next show(). For example, a dismiss after modalReset already closed the dialog does nothing
     * more.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (!dismissed) {
            dismissed = true;
            runJavaScript("TextViewAPI.HideAllDialogs()");
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    /**
     * Public way to resend the issue and the actions config; the page's ready command does the
     * same without being asked.
     */
    public void initPage() {
        sendInitIssue(actionsConfig);
    }

    /**
     * With an issue, sends the InitIssue JSON and then the actions config; without one, sends an
     * empty ActionsConfig, so the page receives a config in both cases. putOpt skips null values,
     * so a missing title or article-list field just leaves that key out.
     */
    private void sendInitIssue(ActionsConfig config) {
        if (issue != null) {
            try {
                JSONObject json = new JSONObject();
                json.putOpt("id", issue.getIssueId());
                json.putOpt("mid", issue.getMediaId());
                // The radio flag is sent as 1 or 0, not as a JSON boolean.
                json.putOpt("isRadioAvailable", issue.canReadWithoutPurchase() ? 1 : 0);
                if (issue.articleList != null) {
                    json.putOpt("language", issue.articleList.language);
                    json.putOpt("smartVersion", issue.articleList.version);
                }
                json.putOpt("title", issue.getTitle());
                runJavaScript(String.format("TextViewAPI.InitIssue(%s)", json.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when building InitIssue failed, so for a non-null issue the page always
            // gets the actions config.
            runJavaScript(config.toString());
        } else {
            runJavaScript("TextViewAPI.ActionsConfig({})");
        }
    }

    /**
     * The page calls these methods on a WebView background thread, not the main thread. That is
     * why anything touching views or the listener is posted to the main handler.
     */
    private class JsBridge {
        @JavascriptInterface
        public void share(final String type, final String smartId) {
            try {
                ShareType t = ShareType.tryParse(type);
                ShareLauncher.shareContent(activity, service, t, smartId);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void getResults(final String action, final String data) {
            if (listener != null) {
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Merges the page's fields into the query made by showAdvancedSearch,
                        // reports it, and copies the query text into searchLayout when one is
                        // attached.
                        if ("startSearch".equals(action)) {
                            try {
                                searchQuery.merge(new JSONObject(data));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // If the data was malformed, the merge is skipped but onSearchStarted
                            // still fires with the query as it was.
                            listener.onSearchStarted(searchQuery);
                            if (searchLayout != null) {
                                searchLayout.setQuery(searchQuery.getQuery(), false);
                            }
                        } else if ("showUserProfileView".equals(action)) {
                            try {
                                // Profile requests build a fresh query instead of reusing
                                // searchQuery.
                                SearchQuery query = new SearchQuery();
                                query.merge(new JSONObject(data));
                                listener.onUserProfileRequested(query);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ("showOpinionView".equals(action)) {
                            try {
                                JSONObject json = new JSONObject(data);
                                // A missing opinion key throws JSONException, and the callback is
                                // then skipped.
                                listener.onOpinionAdded(json.getString("opinion"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void call(final String data) {
            AppLogger.instance.verbose(TextViewDialog.class.getSimpleName(), "requestFromHtmlView " + data);
            if (data.startsWith("http://") || data.startsWith("https://")) {
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success, failure and cancel all end the same way: the page re-runs
                        // processExternalAuth with no argument.
                        AuthWebDialog dialog = new AuthWebDialog(getContext(), data, new ShareCallbacks.AuthWebCallback() {
                            @Override
                            public void onSuccess() {
                                runJavaScript("TextViewAPI.processExternalAuth()");
                            }

                            @Override
                            public void onFailure() {
                                runJavaScript("TextViewAPI.processExternalAuth()");
                            }

                            @Override
                            public void onCancel() {
                                runJavaScript("TextViewAPI.processExternalAuth()");
                            }
                        });
                        dialog.webViewClient = dialog.new AuthWebViewClient();
                        dialog.show();
                    }
                });
            } else {
                // params is final because posted runnables read it later. cmd is removed, so the
                // remaining keys are only the command's arguments.
                final Hashtable<String, String> params = SocketServer.parseQueryParams(data);
                String cmd = params.remove("cmd");
                // The page is ready to display a popup: drop the progress dialog, show the dialog
                // if needed, and reveal the WebView.
                if (cmd.equalsIgnoreCase("modalSet")) {
                    MainHandlerHolder.initMainHandler();
                    MainHandlerHolder.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the field lets a later wait create a fresh progress dialog
                            // instead of reusing a dismissed one.
                            if (progressDialog != null && !activity.isFinishing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (!isShowing() && !activity.isFinishing())
                                show();
                            // Only a hidden WebView gets scheduled, and it becomes visible 250 ms
                            // after this runs.
                            if (webView.getVisibility() != View.VISIBLE) {
                                MainHandlerHolder.initMainHandler();
                                MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.setVisibility(View.VISIBLE);
                                    }
                                }, 250);
                            }
                        }
                    });
                } else if (cmd.equalsIgnoreCase("modalReset")) {
                    // The page closed its popup, so the native dialog closes too, running
                    // dismiss's one-time hide script and onClosed.
                    if (!activity.isFinishing()) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("init")) {
                    // On the page's init command, sends the device info, service URL, parameters,
                    // share menu override and each external auth provider, in that order.
                    Locale app = Locale.getDefault();
                    String lang = app.getLanguage();
                    // The locale parts are joined before normalizeCode, with the country
                    // lowercased; for example, language en and country US give en-us.
                    String country = app.getCountry().toLowerCase();
                    String uiLang = Language.normalizeCode(lang + "-" + country);
                    // deviceType is Tablet only when DisplayUtils.screenSize is above
                    // SCREENLAYOUT_SIZE_LARGE, and debug is always sent as 0.
                    String deviceInfo = String.format("{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s' }"
                            , "Android"
                            , Build.MODEL
                            , (DisplayUtils.screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE?"Tablet":"Phone")
                            , Build.DISPLAY
                            , Build.VERSION.RELEASE
                            , Build.MANUFACTURER
                            , 0
                            , PressReaderApplication.instance.getString(R.string.smart_flow_custom_css)
                            , uiLang
                    );
                    runJavaScript(String.format("TextViewAPI.Init(%s)", deviceInfo));
                    runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})",
                            OnlineResource.onlineView.getBaseUrl(service)
                    ));

                    // Flags are sent as 1 or 0. It is a device account when service is null or
                    // isSecondType, and noEventStream is always 1. Smart flow is disabled by the
                    // setting or for a missing, preview or hidden issue. Bookmark sharing needs a
                    // service whose name the settings allow.
                    runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s, SFisDisabled:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",
                            (service == null || service.isSecondType() ? "1" : "0"),
                            (1 == 1 ? "1" : "0"),
                            (PressReaderApplication.instance.getSettings().isSmartFlowDisabled() || issue == null || issue.isPreview() || issue.isHidden() ? "1" : "0"),
                            (PressReaderApplication.instance.getAppConfig().opinionEnabled ? "1" : "0"),
                            (service != null && PressReaderApplication.instance.getSettings().isSubscriptionBookmarksAllowed(service.name) ? "1" : "0")
                    ));
                    runJavaScript("TextViewAPI.contextMenuOverride('share')");
                    // Sends one registration script per provider id; the page later names one of
                    // these ids in externalAuthentication.
                    java.util.Collection<AuthProvider> providers = PressReaderApplication.instance.getSettingsHelper().getProviders();
                    for (AuthProvider p : providers)
                        runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", p.getId()));
                } else if (cmd.equalsIgnoreCase("ready")) {
                    // The page has finished loading: resend the issue config and start the online
                    // check. That check is what first sets pageReady and releases any waiting show
                    // calls.
                    if (issue != null)
                        sendInitIssue(actionsConfig);
                    updateNetworkState(false);
                } else if (cmd.equalsIgnoreCase("updateOnlineState")) {
                    // Passes force=true to WebServiceApi for both the ticket and the preload data.
                    updateNetworkState(true);
                } else if (cmd.equalsIgnoreCase("copy")) {
                    if (listener != null) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCopy();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
                    // Accepts share or share.<type>. With tokens, the page is asked to pass its
                    // waiting data to jwindow.share; for example, share.email with tokens t1 runs
                    // jwindow.share('email', TextViewAPI.getWaitingData('t1')). Without tokens, a
                    // parsed type shares the article directly, and plain share without tokens does
                    // nothing.
                    ShareType t = cmd.startsWith("share.") ? ShareType.tryParse(cmd.replace("share.", "")) : null;
                    if (params.containsKey("tokens")) {
                        runJavaScript("jwindow.share('" + cmd.replace("share.", "") + "',TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
                    } else if (listener != null && t != null) {
                        final ShareType type = t;
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String artid = params.get("artid");
                                // The article is null when artid is blank or the issue has no
                                // article list; the page number defaults to 0.
                                Article article = ParseUtils.isBlank(artid) || issue == null || issue.articleList == null
                                        ? null : issue.articleList.findArticle(artid);
                                ShareLauncher.shareArticle(
                                        activity
                                        , service
                                        , type
                                        , article
                                        , params.get("issueid")
                                        , ParseUtils.parseIntOrDefault(params.get("page"), 0)
                                );
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("listen")) {
                    if (listener != null) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onListen();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("print")) {
                    // printing is not handled
                } else if (cmd.equalsIgnoreCase("textview")) {
                    if (listener != null) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTextView();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("pageview")) {
                    // If the command names a different issue, the app navigates away instead of
                    // calling onTextView. An issue in the library opens the newspaper view at that
                    // article and page; any other issue opens an order screen. The same issue, or
                    // no ids, falls through to onTextView.
                    if (params.containsKey("artid") || params.containsKey("issueid")) {
                        String artid = params.get("artid");
                        String issueid = params.get("issueid");
                        String page = params.get("page");

                        if (!TextUtils.isEmpty(issueid) &&
                                (issue == null || !issue.getIssueId().equals(issueid))) {
                            MyLibraryItem selected = PressReaderApplication.instance.getMyLibrary()
                                    .getItem(issueid);
                            if (selected != null) {
                                Intent startIntent = PressReaderApplication.instance.getSharedState().newspaperViewIntent();
                                startIntent.putExtra("issue_id", selected.getIssueId());
                                startIntent.putExtra("article_id", artid);
                                startIntent.putExtra("page_number", page);
                                activity.startActivity(startIntent);
                            }
                            else {
                                // The first four characters of the issue id are taken as the year
                                // for the order intent. A date parsed from the id, if any, is
                                // added as yyyy-MM-dd.
                                String year = issueid.substring(0, 4);
                                Intent newOrderIntent = PressReaderApplication.instance.getSharedState().newOrderIntentForCid(year);
                                Date date = MyLibraryItem.parseDate(issueid);
                                if (date != null)
                                    newOrderIntent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(date));
                                activity.startActivity(newOrderIntent);
                            }
                            // Returns so onTextView is not also sent after another screen has been
                            // started.
                            return;
                        }
                    }
                    if (listener != null) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTextView();
                            }
                        });
                    }
                } else if (cmd.equalsIgnoreCase("showCatalog")) {
                    MainHandlerHolder.initMainHandler();
                    MainHandlerHolder.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(PressReaderApplication.instance.getSharedState().localStoreIntent());
                        }
                    });
                } else if (cmd.equalsIgnoreCase("startSearch")) {
                    // Asks the page to send its waiting search data back to getResults, which
                    // merges it into searchQuery.
                    runJavaScript("jwindow.getResults('startSearch', TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
                } else if (cmd.equalsIgnoreCase("bookmarked")) {
                    // A bookmark id is passed only for action=added; any other action reports
                    // null.
                    if (params.containsKey("artid")) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onBookmarked("added".equals(params.get("action")) ? params.get("bookmarkId") : null);
                            }
                        });
                    }
                } else if (cmd.equals("signIn")) {
                    // 2008 is the request code that onActivityResult checks to tell the page that
                    // a sign-in was cancelled.
                    activity.startActivityForResult(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null), 2008);
                } else if (cmd.equals("showUserProfileView")) {
                    runJavaScript("jwindow.getResults('showUserProfileView', TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
                } else if (cmd.equals("hotzonestatuschanged")) {
                    // The page sends the status as an ordinal, and the cache reloads only when its
                    // own status ordinal differs. For example, a cache at ordinal 1 and a page
                    // status of 2 trigger a reload.
                    if (PressReaderApplication.instance.getResourceCache().status.ordinal() != Integer.valueOf(params.get("status"))) {
                        PressReaderApplication.instance.getResourceCache().reload();
                    }
                } else if (cmd.equals("articleCommentsCountUpdate")) {
                    if (listener != null) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The count text is parsed inside the posted runnable on the main
                                // thread and unboxed to int.
                                listener.onCommentsCountChanged(params.get("artid"), Integer.valueOf(params.get("count")));
                            }
                        });
                    }
                } else if (cmd.equals("opinionAdded")) {
                    if (listener != null) {
                        MainHandlerHolder.initMainHandler();
                        MainHandlerHolder.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reports the webName parameter, whereas showOpinionView reports
                                // the opinion field of the fetched data.
                                listener.onOpinionAdded(params.get("webName"));
                            }
                        });
                    }
                } else if (cmd.equals("showOpinionView")) {
                    runJavaScript("jwindow.getResults('showOpinionView', TextViewAPI.getWaitingData('" + params.get("tokens") + "'))");
                } else if (cmd.equals("externalAuthentication")) {
                    String pid = params.get("provider");
                    // Stored so that later activity results reach it. On success the provider's
                    // callback gives a URL to processExternalAuth; on failure it gives nothing.
                    authManager = PressReaderApplication.instance.getSettingsHelper();
                    authManager.getProvider(pid).share(activity, service, new AuthProvider.AuthCallback() {
                        @Override
                        public void onSuccess(String url) {
                            runJavaScript("TextViewAPI.processExternalAuth('" + url + "')");
                        }

                        @Override
                        public void onFailure() {
                            runJavaScript("TextViewAPI.processExternalAuth()");
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives page events, posted to the main thread for most commands. Most commands check it
     * for null, so without a listener they are ignored.
     */
    public TextViewListener listener;

    /**
     * How the dialog shows, set before it is first shown.
     */
    public final DisplayOptions displayOptions = new DisplayOptions();

    /**
     * Both fields are read in every show(), so a change takes effect the next time the dialog is
     * shown.
     */
    public static final class DisplayOptions {
        /**
         * Covers the status bar too.
         */
        public boolean fullScreenEnabled;
        /**
         * Keeps the theme's window animations; without it the dialog appears and goes at once.
         */
        public boolean fadeOutEnabled = true;
    }

    /**
     * Flags the page uses to enable or hide its menu actions, turned into a script call by
     * toString.
     */
    public static final class ActionsConfig {
        public boolean voteDisabled, printing, copying, listening,
                generalSharing, pageViewing, textViewing, facebookSharing,
                twitterSharing, emailSharing, instapaperSharing, evernoteSharing, onenoteSharing, commenting, bookmarksEnabled;

        /**
         * Every flag starts true, including voteDisabled, so a new config allows every action
         * except voting.
         */
        public ActionsConfig() {
            commenting = onenoteSharing =
            evernoteSharing =
            instapaperSharing =
            twitterSharing =
            facebookSharing =
            emailSharing =
            generalSharing =
            textViewing = pageViewing =
            copying = printing = listening = voteDisabled = bookmarksEnabled = true;
        }

        /**
         * Produces a script, not a description, and sendInitIssue runs it directly. Booleans print
         * as true or false. voteDisabled goes under restrictions, bookmarksEnabled under
         * config.ui.Bookmarks, and the rest under actionsSupported. The argument order must match
         * the placeholders; for example, commenting comes before onenoteSharing.
         */
        @Override
        public String toString() {
            return String.format("TextViewAPI.ActionsConfig( {config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, textViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s, onenoteSharing:%s }})",
                    bookmarksEnabled,
                    voteDisabled,
                    printing,
                    copying,
                    listening,
                    generalSharing,
                    pageViewing,
                    textViewing,
                    facebookSharing,
                    twitterSharing,
                    emailSharing,
                    instapaperSharing,
                    evernoteSharing,
                    commenting,
                    onenoteSharing);
        }
    }

    /**
     * Callbacks for page events, mostly delivered through the main handler. onClosed runs on
     * whichever thread calls dismiss().
     */
    public interface TextViewListener {
        void onListen();

        void onSearchStarted(SearchQuery searchQuery);

        /**
         * null when the bookmark action was anything other than added.
         */
        void onBookmarked(String bookmarkId);

        void onCommentsCountChanged(String artid, int count);

        void onTextView();

        void onOpinionAdded(String opinion);

        void onUserProfileRequested(SearchQuery searchQuery);

        void onClosed();

        void onCopy();
    }

    /**
     * Optional; when set, a started search writes its query text into it.
     */
    public SearchLayout searchLayout;

    /**
     * Only one progress dialog exists at a time. Cancelling it dismisses this dialog, which sets
     * dismissed and ends the 250 ms retry loop.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(PressReaderApplication.instance.getResources().getString(R.string.dlg_processing));
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Tells the page whether it is online and, if so, hands it an auth ticket and any preload
     * data. When disconnected or offline, it reports offline and sets pageReady at once. Otherwise
     * the web calls run on the common queue, and pageReady is set in finally whether they succeed
     * or fail.
     */
    private void updateNetworkState(final boolean force) {
        if (!NetworkUtils.isConnected() || PressReaderApplication.instance.getAppConfig().isOfflineMode()) {
            runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
            pageReady = true;
            return;
        }

        TaskExecutor queue = PressReaderApplication.instance.getCommonQueue();
        queue.submit(new TaskExecutor.Task("SmartPopupWindow updateNetworkState") {
            @Override
            public void run() {
                // A finishing activity skips the calls entirely and leaves pageReady as it was.
                if (activity.isFinishing())
                    return;
                try {
                    String ticket = WebServiceApi.getAuthTicket(force, service);
                    JsonElement preloadData = WebServiceApi.getPreloadData(force, service);
                    // An empty or null ticket counts as offline, even if preload data came back.
                    if (!TextUtils.isEmpty(ticket)) {
                        JSONObject json = new JSONObject();
                        try {
                            json.putOpt("state", "online");
                            json.putOpt("ticket", ticket);
                            if (preloadData != null) {
                                json.putOpt("preload", preloadData);
                            }
                            runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", json.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
                    }
                } catch (Throwable e) {
                    // Any failure reports offline and is then rethrown wrapped in a
                    // RuntimeException; finally still marks the page ready.
                    runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
                    throw new RuntimeException(e);
                } finally {
                    pageReady = true;
                }
            }
        });
    }

    /**
     * Waits 500 ms on the main handler before handing the script to runJavaScript, which posts it
     * once more. The activity is checked for finishing both now and when the script runs.
     */
    private void runJavaScriptDelayed(final String script) {
        if (activity.isFinishing()) {
            return;
        }
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runJavaScript(script);
            }
        }, 500);
    }

    /**
     * Package-private so AdjustAlertRunnable can use it, and callable from any thread because
     * evaluation is always posted to the main handler, where the WebView must be used. Scripts are
     * dropped while the activity is finishing. Before KitKat the script is loaded as a javascript:
     * URL, because evaluateJavascript only exists from KitKat on.
     */
    void runJavaScript(final String script) {
        if (activity.isFinishing()) {
            return;
        }
        AppLogger.instance.verbose(TextViewDialog.class.getSimpleName(), "runJavaScript:" + script);
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.post(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(String.format("javascript:%s;", script));
                } else {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * The hosting activity must forward its results here. Every result goes to the auth manager
     * and the file chooser, and a cancelled sign-in with request 2008 is reported to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (authManager != null)
            authManager.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null)
            chromeClient.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == 2008) {
            if (resultCode == Activity.RESULT_CANCELED) {
                runJavaScript("TextViewAPI.authCancelled()");
            }
        }
    }

    /**
     * Drops a service that is no longer registered. If the service is not among the available
     * ones, it falls back to the registry default, then the only registered service, then the
     * first available one. prevService is read after the drop, so a removed service that stays
     * null does not count as a change.
     */
    @Override
    public void onServicesChanged() {
        if (!ServiceRegistry.getAll().contains(service))
            service = null;
        Service prevService = service;
        try {
            List<Service> availableServices = PressReaderApplication.instance.getSessionManager().getServices(false, false);
            boolean serviceFound = availableServices.contains(service);
            if (!serviceFound) {
                Service defService = ServiceRegistry.getDefault();
                if (defService != null) {
                    service = defService;
                } else {
                    List<Service> all = new ArrayList<Service>(
                            ServiceRegistry.getAll());
                    // For example, with no default and exactly one registered service, that
                    // service is used even when it is not in availableServices.
                    if (all.size() == 1) {
                        service = all.get(0);
                    } else if (availableServices.size() > 0) {
                        service = availableServices.get(0);
                    }
                }
            }
        } finally {
            // Sits in finally, so a different non-null service picked before an exception still
            // refreshes the page's online state.
            if (prevService != service && service != null) {
                updateNetworkState(false);
            }
        }
    }
}
