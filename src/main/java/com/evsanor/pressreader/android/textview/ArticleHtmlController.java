/*
 * Drives a WebView that hosts a local JavaScript reading page and links it to the native app in
 * both directions. Native code talks to the page only through runJavaScript, which posts each
 * script to the main thread. The page talks back through the JsBridge object registered as
 * jwindow: its call method turns a request into a command for handleRequest, and its other methods
 * receive data the page hands back for a token. A "ready" command sets pageLoaded, "gettoc"
 * streams the table of contents and sets contentReady, and "init" sets initialized; several public
 * methods poll on the handler until the flag they need is set. Background fetches run on the
 * application's common queue, UI work is posted back to the main thread, and destroy stops all of
 * it.
 */
package com.evsanor.pressreader.android.textview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrame;
import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrameBatch;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.sharing.AuthWebDialog;
import com.evsanor.pressreader.android.core.sharing.ShareCallbacks;
import com.evsanor.pressreader.android.core.sharing.ShareLauncher;
import com.evsanor.pressreader.android.core.sharing.types.ShareType;
import com.evsanor.pressreader.android.core.util.ArticleHelper;
import com.evsanor.pressreader.android.core.util.LocaleImageServer;
import com.evsanor.pressreader.android.core.util.SocketServer;
import com.evsanor.pressreader.android.externalauth.AuthProvider;
import com.evsanor.pressreader.android.externalauth.SocialAuthManager;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDatabase;

import ep.odyssey.ImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is marked for HONEYCOMB; calls that need a newer platform, such as
 * setAllowUniversalAccessFromFileURLs and evaluateJavascript, are guarded by explicit SDK_INT
 * checks below.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ArticleHtmlController implements ServiceMonitor.ServiceListener {

    /**
     * Settings keys shared with other code; shouldShowTooltips reads two of them, the bookmark and
     * expand-gestures keys, as booleans.
     */
    public static String[] INVISIBILITY_KEYS = new String[] {"smartflow_expand_gestures_invisibility", "smartflow_action_menu_invisibility", "smartflow_bookmark_invisibility", "smartflow_switch_pageview_invisibility"};
    final Activity activity;
    /**
     * Source of pages and articles for the table of contents, article lookup and page images; may
     * be null, in which case the table of contents is empty and findArticle only matches
     * currentArticle.
     */
    final Issue articleSource;
    /**
     * Registered under the name jwindow in the constructor and removed in destroy; every call from
     * the page enters the controller through it.
     */
    final JsBridge jsBridge = new JsBridge();
    /**
     * Filled once by PreloadTocTask on a background thread and read by the gettoc handler on the
     * handler thread; both sides lock the object itself.
     */
    public final TocData toc = new TocData();
    /**
     * Local server started in the constructor; its base URL goes into article JSON and, when
     * offline, into ThumbsPath, so the page loads page images from local files.
     */
    public final LocaleImageServer fileResolver;
    /**
     * Library entry of the open issue; null when the view is not tied to an issue, which switches
     * the ready handler to its generic actions config and skips InitIssue.
     */
    public final MyLibraryItem issue;
    public final WebView webView;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the controller; the 500 ms and 250 ms retry loops and the tooltip and highlight
     * delays all run on it, and destroy clears it.
     */
    public final Handler handler = new Handler();
    public ViewListener viewListener;
    public final NetworkUtils.ConnectivityListener networkListener;
    /**
     * Read on every image request from fileResolver, so a value set after construction is used by
     * later lookups.
     */
    public ImageLoader session;

    public enum ViewMode {
        SmartFlow, Search, TopNews, Bookmarks, Monitors, Opinion, Profile
    }

    /**
     * Current screen of the page; set by the constructor and by showView, and read by the ready
     * handler to choose which view script to run.
     */
    public ViewMode viewMode = ViewMode.SmartFlow;
    public Article currentArticle;
    /**
     * contentReady is set once the table of contents has been pushed, pageLoaded when the page
     * sends ready, textViewActive on the first textviewupdate, and destroyed by destroy.
     */
    public boolean contentReady, pageLoaded, textViewActive, destroyed;

    /**
     * Service used for web calls and shares; chosen from the issue's service name, otherwise by
     * refreshService, which also runs again when the registry changes.
     */
    private Service selectedService;

    public Timer timer;
    /**
     * Set when the page sends init; updateOnlineState does nothing until then, and the home feed
     * task only pushes data itself once this is true.
     */
    private boolean initialized;

    /**
     * Last text given to setHighlight, kept so the gettoc handler can apply it once content is
     * ready.
     */
    String highlightText;
    private boolean bottomBarVisible;

    /**
     * Results of the last ftsquery, replayed to the page by getftsresults; cleared at the start of
     * each query.
     */
    private List<Article> searchResults;
    /**
     * Written by the home feed task and read by the ready handler on other threads, hence
     * volatile; set back to null after it has been pushed.
     */
    private volatile JsonElement homeFeedData;
    /**
     * True while the home feed task runs; lets the ready handler send waitForData homefeed:true to
     * the page.
     */
    private volatile boolean homeFeedPending;
    /**
     * Scripts held back until the page has received its online state; guarded by locking the list
     * itself.
     */
    private List<String> pendingScripts = new ArrayList<>();
    /**
     * Turned on inside runJavaScript by the first SetOnlineState script; from then on queueScript
     * runs scripts instead of storing them.
     */
    private boolean canRunQueuedScripts;
    /**
     * Navigation depth reported by the page as deep in updateUI; goBack lets the page go back
     * while it is above 1.
     */
    private int navDepth = 1;

    /**
     * Must be built on a thread with a looper, with a WebView whose context is an Activity, since
     * the context is cast to one. Sets up the image server, the service, the WebView settings and
     * clients, the connectivity listener and, for TopNews, a background home feed fetch; nothing
     * is loaded into the page until init is called.
     */
    public ArticleHtmlController(WebView webView, MyLibraryItem issue,
                                 Issue articleSource, ViewMode viewMode) {
        this.webView = webView;
        activity = (Activity) webView.getContext();
        // Resolves image URIs asked of the local server through session and articleSource, both
        // read when each request arrives.
        fileResolver = new LocaleImageServer() {
            @Override
            public File resolveImageFile(String uri) {
                return ArticleHelper.getPageImage(session, ArticleHtmlController.this.articleSource, uri);
            }
        };
        // The server is started here and closed in destroy, so each controller holds one port for
        // its whole lifetime.
        fileResolver.startOnFreePort();

        this.issue = issue;
        this.articleSource = articleSource;
        this.viewMode = viewMode;

        if (this.issue != null) {
            // Looked up by name; a name missing from the registry leaves selectedService null and
            // falls through to refreshService.
            selectedService = ServiceRegistry.getByName(this.issue.getServiceName());
        }

        // Registers for onServicesChanged; only destroy removes the listener, so every constructed
        // controller must be destroyed.
        PressReaderApplication.instance.getSessionManager().addListener(this);

        if (selectedService == null) {
            // notify is false because nothing can be sent to the page yet; updateOnlineState would
            // return at once before init anyway.
            refreshService(false);
        }

        WebSettings settings = webView.getSettings();
        // Needed for the page's TextViewAPI to run and for its jwindow calls to reach the bridge.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Available from JELLY_BEAN only, hence the version check; the page itself is loaded
            // from a file URL in init.
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        // Exposes the bridge to the page as window.jwindow; scripts sent by runJavaScript call
        // back into it by that name.
        webView.addJavascriptInterface(jsBridge, "jwindow");

        // Kept in a field so onActivityResult can pass file chooser results back to it.
        chromeClient = new FileChooserClient(activity);
        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                                         // mailto links go to the system's send-to handler instead
                                         // of loading in the page.
                                         if (url.startsWith("mailto:")) {
                                             Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                                             activity.startActivity(i);
                                             return true;
                                         }

                                         // The prefix check matches both http and https; such
                                         // links never load inside the WebView, and the browser
                                         // starts only after the user confirms in the dialog.
                                         if (url.startsWith("http") && activity != null) {
                                             AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                                                     .setTitle(R.string.app_name)
                                                     .setMessage(activity.getString(R.string.navigate_external_link, url).replace("PressReader", activity.getString(R.string.app_name)))
                                                     .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int which) {
                                                             dialog.dismiss();
                                                         }
                                                     })
                                                     .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int id) {
                                                             dialog.dismiss();
                                                             try {
                                                                 Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                                 intent.setData(Uri.parse(url));
                                                                 activity.startActivity(intent);
                                                             } catch (Exception e) {
                                                                 e.printStackTrace();
                                                             }
                                                         }
                                                     });
                                             alertDialog.show();
                                             return true;
                                         }

                                         // Every other scheme, such as file, gets the WebView's
                                         // default handling.
                                         return super.shouldOverrideUrlLoading(view, url);
                                     }
                                 }
        );

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Requests focus on touch down and up so the WebView can receive key input; returning
        // false leaves the event to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Any connectivity change resends the online state; before init the call returns at once.
        networkListener = NetworkUtils.addListener(new NetworkUtils.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                updateOnlineState(false);
            }
        });

        // TopNews starts fetching its feed now, in parallel with page loading; this task and the
        // ready handler each push the data, or tell the page to wait, depending on which finds it
        // first.
        if (viewMode == ViewMode.TopNews) {
            homeFeedPending = true;
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ArticleHtmlController preload feed") {
                @Override
                public void run() {
                    try {
                        // Preload data is fetched first, then the feed; the feed may come back
                        // null, and an exception still reaches the finally block.
                        WebServiceApi.getPreloadData(false, selectedService);
                        homeFeedData = WebServiceApi.getTopNewsFeed(selectedService);
                    } finally {
                        homeFeedPending = false;
                        // Before init the data stays in homeFeedData for the ready handler to
                        // push.
                        if (initialized) {
                            if (homeFeedData != null) {
                                // The feed JSON is inserted unquoted as the script argument.
                                runJavaScript(String.format("TextViewAPI.putHomeFeedData(%s)", homeFeedData.toString()));
                                homeFeedData = null;
                            } else {
                                // No feed: tells the page to stop waiting, then pushes null
                                // explicitly.
                                runJavaScript("TextViewAPI.Parameters( { waitForData:{homefeed:false}})");
                                runJavaScript("TextViewAPI.putHomeFeedData(null)");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The jump to a page that is waiting to run on the handler, if any.
     */
    public Runnable pendingRunnable;

    /**
     * Loads the text view's page (the entry page of the online-view files) and builds the table of
     * contents it asks for with "gettoc".
     */
    public final void init() {
        // After destroy the controller never reloads the page.
        if (destroyed) {
            return;
        }
        // The table of contents is built in the background while the page loads; if gettoc arrives
        // before it is done, that request is dropped with an error log.
        PressReaderApplication.instance.getCommonQueue().submit(new PreloadTocTask("ArticleHtmlController toc"));
        String path = new File(OnlineResource.onlineViewFiles.getDirectory(), OnlineResource.onlineViewFiles.entryFile).getAbsolutePath();
        webView.loadUrl("file://" + (path.startsWith("/") ? "" : "/") + path + "?systemName=Android");
    }

    /**
     * Stops the controller: no script runs and no request is handled after this.
     */
    public final void destroy() {
        // Set first so runJavaScript, the bridge and the retry loops ignore anything arriving
        // while the rest is torn down.
        destroyed = true;
        // Drops every pending retry, tooltip and highlight runnable posted to this handler.
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        NetworkUtils.removeListener(networkListener);
        PressReaderApplication.instance.getSessionManager().removeListener(this);
        webView.removeJavascriptInterface("jwindow");
        // Closes the image server started in the constructor.
        fileResolver.close();
    }

    /**
     * Fires 5 seconds after the latest textviewupdate; each update removes it first, so it only
     * runs once the page has been quiet that long, and it re-checks the settings at that moment.
     */
    public Runnable tooltipRunnable = new Runnable() {
        @Override
        public void run() {
            if (shouldShowTooltips()) {
                showTooltips();
            }
        }
    };

    /**
     * Keeps at most one pending script per flag: any queued script containing queueFlag is removed
     * before the new one is run or queued. E.g. two showProfileView calls before the online state
     * leave only the second in the list.
     */
    private void queueScript(String script, String queueFlag) {
        synchronized (pendingScripts) {
            int i = 0;
            // The index only advances when nothing was removed, since remove shifts later entries
            // down by one.
            while (i < pendingScripts.size()) {
                if (pendingScripts.get(i).contains(queueFlag)) {
                    pendingScripts.remove(i);
                } else {
                    i++;
                }
            }

            // Once the queue is open the script runs at once; earlier ones with the same flag were
            // already dropped.
            if (canRunQueuedScripts) {
                runJavaScript(script);
            } else {
                pendingScripts.add(script);
            }
        }
    }

    /**
     * Tooltips are asked for only while the text view is active and not destroyed, and only when
     * either of the two settings is true.
     */
    private boolean shouldShowTooltips() {
        if (!textViewActive || destroyed) {
            return false;
        }
        return PressReaderApplication.instance.getSettings().getBoolean("smartflow_bookmark_invisibility")
                || PressReaderApplication.instance.getSettings().getBoolean("smartflow_expand_gestures_invisibility");
    }

    /**
     * A depth above 1 lets the page step back through its own screens; at depth 1, or 0 when the
     * page sent no deep value, the listener handles back instead.
     */
    public final void goBack() {
        if (navDepth > 1) {
            runJavaScript("TextViewAPI.Back()");
        } else if (viewListener != null) {
            viewListener.onBack();
        }
    }

    /**
     * Polls every 500 ms until the page sends ready, then passes the flag as true or false to the
     * page; after destroy it stops polling and runJavaScript ignores the call.
     */
    public final void setReadingStatsRunning(final boolean isRunning) {
        if (!pageLoaded && !destroyed) {
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setReadingStatsRunning(isRunning);
                                    }
                                }, 500
            );
            return;
        }

        runJavaScript(String.format("TextViewAPI.ReadingStatStartStop(%s)", isRunning));
    }

    /**
     * Cancels the delayed call, then asks the page for element positions; they come back through
     * getResults with the getTooltipElements callback.
     */
    public final void showTooltips() {
        handler.removeCallbacks(tooltipRunnable);
        runJavaScript("jwindow.getResults('getTooltipElements', TextViewAPI.getTooltipElements());");
    }

    /**
     * Waits in 500 ms steps until the first textviewupdate so the jump lands on a live view; after
     * destroy it only records the article.
     */
    public final void openArticleDelayed(final Article article) {
        if (textViewActive || destroyed) {
            openArticle(article, true);
        } else {
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openArticleDelayed(article);
                                    }
                                }, 500
            );
        }
    }

    /**
     * Builds a JSON array with one object per page of articleSource, e.g.
     * [{"PageNumber":1,"PageName":"A1","w":800,"h":1200,"SectionName":"News"}]; a page that fails
     * to serialise is skipped, and a null source gives [].
     */
    final String buildTocJson() {
        JSONArray arr = new JSONArray();
        if (articleSource != null) {
            for (Page p : articleSource.getPages()) {
                JSONObject pg = new JSONObject();
                try {
                    pg.put("PageNumber", p.pageNumber);
                    pg.put("PageName", p.pageName);
                    pg.put("w", p.bounds.width);
                    pg.put("h", p.bounds.height);
                    pg.put("SectionName", p.sectionName);
                    arr.put(pg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return arr.toString();
    }

    /**
     * Converts articles with image links pointing at the local server; null or empty input gives
     * an empty list, never null.
     */
    private List<JSONObject> toJsonList(List<Article> articles) {
        List<JSONObject> jsonArticles = new ArrayList<>();
        if (articles != null && !articles.isEmpty()) {
            for (Article a : articles) {
                jsonArticles.add(ArticleHelper.buildArticleJson(a, fileResolver.getBaseUrl()));
            }
        }
        return jsonArticles;
    }

    /**
     * Dispatches one command from the page. It runs on the thread that delivers bridge calls, not
     * the main thread, so UI work is posted to a handler while fetches either run right here or go
     * to the common queue. Most commands match case-insensitively, but readingStats, updateUI,
     * signIn and later ones use equals; unknown commands are ignored.
     */
    private void handleRequest(String command, Hashtable<String, String> params) {
        // Empty commands and anything after destroy are ignored.
        if (command == null || command.length() == 0 || destroyed) {
            return;
        }

        // Sent each time the page updates; only the first one marks the text view active and
        // notifies the listener.
        if (command.equalsIgnoreCase("textviewupdate")) {
            handler.removeCallbacks(tooltipRunnable);

            if (!textViewActive) {
                textViewActive = true;

                if (viewListener != null) {
                    viewListener.onTextViewUpdated();
                }
            }

            // Restarts the 5 second tooltip countdown after each update.
            if (shouldShowTooltips()) {
                handler.postDelayed(tooltipRunnable, 5000);
            }

        } else if (command.equalsIgnoreCase("updateOnlineState")) {
            // Passes forceUpdate true through to the ticket and preload calls.
            updateOnlineState(true);

        } else if (command.equalsIgnoreCase("gettoc")) {
            // If the background build has not finished, the request is dropped with an error log
            // and the page gets no table of contents.
            synchronized (toc) {
                if (!toc.loaded) {
                    AppLogger.instance.error("ArticleHtmlController", "Unable to load data", null);
                    return;
                }
            }

            // The pushing is posted to the handler and done under the toc lock, so it never sees a
            // half-built TocData.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (toc) {
                        runJavaScript("TextViewAPI.putTOCPages( " + toc.pagesJson + " )");

                        // Long list serialization can cause OutOfMemoryError
                        // so provide graceful degradation.

                        int batchSize = 20, end;
                        // Articles go out in batches of up to 20; with 45 articles the slices are
                        // 0 to 20, 20 to 40 and 40 to 45.
                        int listSize = toc.articles.size();
                        int begin = 0;
                        while (begin < listSize) {
                            try {
                                end = Math.min(begin + batchSize, listSize);
                                JSONArray array = new JSONArray(toc.articles.subList(begin, end));
                                runJavaScript("TextViewAPI.putTOCArticles( " + array + " )");
                                begin = end;
                            } catch (OutOfMemoryError ex) {
                                // On OutOfMemoryError the same slice is retried at half the size,
                                // stepping 20, 10, 5, 2, 1.
                                if (batchSize > 1) {
                                    batchSize /= 2;
                                }
                            }
                        }

                        // Only after all batches is the page told data is ready and contentReady
                        // set, which lets highlights, jumps and dynamic info updates go through.
                        runJavaScript("TextViewAPI.dataLoadReady()");
                        contentReady = true;
                        // Applies any highlight asked for before content was ready, after a 2
                        // second delay.
                        setHighlight(highlightText, 2000L);
                    }
                }
            });

        } else if (command.equalsIgnoreCase("copy")) {
            // artid copies the native article; tokens means the page holds the content, so it is
            // asked to hand it back to copyArticle.
            if (params.containsKey("artid")) {
                Article a = findArticle(params.get("artid"));
                if (a != null) {
                    ArticleHelper.copyArticleToClipboard(a);
                }
            } else if (params.containsKey("tokens")) {
                // Only the first token is used, e.g. t1,t2 gives t1; quote turns it into a
                // JavaScript string literal.
                String tokenId = params.get("tokens").split(",")[0];
                runJavaScript("jwindow.copyArticle(TextViewAPI.getWaitingData(" + JSONObject.quote(tokenId) + "))");
            }

        } else if (command.equalsIgnoreCase("click")) {
            // Visibility toggles are ignored unless tap toggling is enabled in settings, and need
            // a show parameter of true or false.
            if (PressReaderApplication.instance.getSettings().isTapToggleEnabled()) {
                if (params.containsKey("show")) {
                    boolean visible = Boolean.parseBoolean(params.get("show"));
                    if (viewListener != null) {
                        viewListener.onVisibilityToggled(visible);
                    }
                }
            }

        } else if (command.equalsIgnoreCase("changeMode")) {
            // Posted so the listener runs on the handler's thread rather than the bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewListener != null) {
                        viewListener.onModeChanged();
                    }
                }
            });

        } else if (command.equalsIgnoreCase("log")) {
            if (params.containsKey("message")) {
                AppLogger.instance.debug("ArticleHtmlController", params.get("message"));
            }

        } else if (command.equalsIgnoreCase("ready")) {
            // Set before the task so showView, setReadingStatsRunning and other polls stop
            // waiting.
            pageLoaded = true;
            // The configuration is sent from the common queue; runJavaScript posts each script to
            // the main thread in the order it is called here.
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ArticleHtmlController ready onWebViewPageLoaded") {
                @Override
                public void run() {
                    try {
                        // which actions are enabled in the context menu
                        runJavaScript("TextViewAPI.contextMenuOverride('share')");

                        // offline is true when offline mode is on, there is no service, the
                        // service has a custom URL, or the session manager's isUnreachable returns
                        // false.
                        final boolean offline = PressReaderApplication.instance.getAppConfig().isOfflineMode()
                                || selectedService == null || selectedService.hasCustomUrl()
                                || !PressReaderApplication.instance.getSessionManager().isUnreachable();

                        // With an issue the action flags also depend on the issue's rights;
                        // without one they depend only on offline and the app config.
                        if (issue != null) {
                            // The values fill the placeholders by position, so their order must
                            // follow the order of keys in the template; booleans go in as true or
                            // false, the other flags as 1 or 0.
                            AppConfig config = PressReaderApplication.instance.getAppConfig();

                            // all the actions supported by the browser
                            runJavaScript(String.format("TextViewAPI.ActionsConfig(" +
                                            "{config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, " +
                                            "actionsSupported:{ " +
                                            "printing:%s, " +
                                            "copying:%s, " +
                                            "listening:%s, " +
                                            "generalSharing:%s, " +
                                            "pageViewing:%s, " +
                                            "facebookSharing:%s, " +
                                            "twitterSharing:%s, " +
                                            "emailSharing:%s, " +
                                            "instapaperSharing:%s, " +
                                            "evernoteSharing:%s, " +
                                            "onenoteSharing:%s, " +
                                            "commenting:%s}})",
                                    PressReaderApplication.instance.getAppConfig().isBookmarks() && !offline && !issue.isFreeAccess(),
                                    offline || issue.isStarred() || !config.showsRateUs(),
                                    0,
                                    (!PressReaderApplication.instance.getAppConfig().isOfflineMode() && !issue.isFavorite()) ? 1 : 0,
                                    issue.canReadWithoutPurchase() ? 1 : 0,
                                    (!offline && !config.hasPrintEdition()) ? 1 : 0,
                                    1,
                                    (!offline && !issue.canSave()) ? 1 : 0,
                                    (!offline && !issue.canShare()) ? 1 : 0,
                                    (!offline && !issue.canRead()) ? 1 : 0,
                                    (!offline && !issue.canEdit()) ? 1 : 0,
                                    (!offline && !issue.canPrint()) ? 1 : 0,
                                    (!offline && !issue.canAccessAll()) ? 1 : 0,
                                    !offline && !issue.isSpecial() && config.isSmartFlowActive() ? 1 : 0)
                            );

                            // configuration parameters
                            if (offline || !NetworkUtils.isConnected()) {
                                // When offline or disconnected the page is pointed at the local
                                // image server for thumbnails.
                                runJavaScript(String.format("TextViewAPI.Parameters( { ThumbsPath:'%s' } )", fileResolver.getBaseUrl()));
                            }
                        } else {
                            // all the actions supported by the browser
                            runJavaScript(String.format("TextViewAPI.ActionsConfig(" +
                                            "{config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, " +
                                            "actionsSupported:{ " +
                                            "printing:%s, " +
                                            "copying:%s, " +
                                            "listening:%s, " +
                                            "generalSharing:%s, " +
                                            "pageViewing:%s, " +
                                            "facebookSharing:%s, " +
                                            "twitterSharing:%s, " +
                                            "emailSharing:%s, " +
                                            "instapaperSharing:%s, " +
                                            "evernoteSharing:%s, " +
                                            "commenting:%s, " +
                                            "onenoteSharing:%s " +
                                            "}})",
                                    PressReaderApplication.instance.getAppConfig().isBookmarks() && !offline,
                                    offline,
                                    0,
                                    PressReaderApplication.instance.getAppConfig().isOfflineMode() ? 0 : 1,
                                    offline ? 0 : 1,
                                    offline ? 0 : 1,
                                    1,
                                    offline ? 0 : 1,
                                    offline ? 0 : 1,
                                    offline ? 0 : 1,
                                    offline ? 0 : 1,
                                    offline ? 0 : 1,
                                    offline ? 0 : 1,
                                    !offline && PressReaderApplication.instance.getAppConfig().isSmartFlowActive() ? 1 : 0));
                        }

                        // Pushes the feed if it is already stored, or tells the page to wait while
                        // the task still runs; if neither, nothing about the feed is sent here.
                        if (viewMode == ViewMode.TopNews) {
                            if (homeFeedData != null) {
                                runJavaScript(String.format("TextViewAPI.putHomeFeedData(%s)", homeFeedData.toString()));
                                homeFeedData = null;
                            } else if (homeFeedPending) {
                                runJavaScript("TextViewAPI.Parameters( { waitForData:{homefeed:true}})");
                            }
                            runJavaScript("TextViewAPI.showTopNewsView()");

                        } else if (viewMode == ViewMode.Bookmarks) {
                            runJavaScript("TextViewAPI.showBookmarksView()");

                        } else if (viewMode == ViewMode.Monitors) {
                            runJavaScript("TextViewAPI.showMonitorsView()");

                        } else if (viewMode == ViewMode.Profile) {
                            // Queued rather than run, so only the latest profile request survives
                            // until the online state has been sent.
                            queueScript("TextViewAPI.showProfileView()", "showProfileView");

                        } else if ((viewMode == ViewMode.SmartFlow || viewMode == ViewMode.Search) && issue != null && issue.articleList != null) {
                            try {
                                JSONObject issueParams = new JSONObject();
                                issueParams.putOpt("id", issue.getIssueId());
                                issueParams.putOpt("mid", issue.getMediaId());
                                issueParams.putOpt("page", issue.getCurrentPage());
                                // An empty string stands for no current article.
                                issueParams.putOpt("article", currentArticle != null ? currentArticle.getKey() : "");
                                issueParams.putOpt("language", issue.articleList.language);
                                issueParams.putOpt("smartVersion", issue.articleList.version);
                                // 2 for SmartFlow and 0 for Search.
                                issueParams.putOpt("loadTextView", (viewMode == ViewMode.SmartFlow && issue.articleList != null) ? 2 : 0);
                                issueParams.putOpt("title", issue.getTitle());
                                runJavaScript(String.format("TextViewAPI.InitIssue(%s)", issueParams.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable ex) {
                        // Any failure while configuring is only printed; the page keeps whatever
                        // was sent before it.
                        ex.printStackTrace();
                    }
                }
            });

        } else if (command.equalsIgnoreCase("jumptopageevent")) {
            // Updates the issue's current page from pageno and lets the listener follow; issue
            // must not be null here, and pageno must parse as an integer.
            if (params.containsKey("pageno")) {
                issue.setCurrentPage(Integer.parseInt((params.get("pageno"))));
                if (viewListener != null) {
                    viewListener.onJumpToPage();
                }
            }

        } else if (command.equalsIgnoreCase("share") || command.startsWith("share.")) {
            // artid shares the native article after making it current; the text after share. picks
            // the share type, and plain share passes null.
            if (params.containsKey("artid")) {
                Article a = findArticle(params.get("artid"));
                if (a != null) {
                    openArticle(a, false);
                    ShareType type = null;
                    if (command.startsWith("share.")) {
                        type = ShareType.tryParse(command.replace("share.", ""));
                    }
                    // page must be present and numeric, since Integer.valueOf throws on anything
                    // else.
                    ShareLauncher.shareArticle(activity, selectedService, type, a, a.issue.id, Integer.valueOf(params.get("page")));
                }

            } else if (params.containsKey("tokens")) {
                // tokens strips the prefix, so e.g. share.email becomes email, then asks the page
                // to pass that type and the content to JsBridge.share.
                String dataToken = params.get("tokens");
                command = command.replace("share.", "");
                runJavaScript("jwindow.share(" + JSONObject.quote(command) + ",TextViewAPI.getWaitingData(" + JSONObject.quote(dataToken) + "))");
            }

        } else if (command.equalsIgnoreCase("listen")) {
            // With artid the article is selected natively; with tokens the page hands the article
            // JSON back to JsBridge.listen.
            if (params.containsKey("artid")) {
                Article a = findArticle(params.get("artid"));
                if (a != null) {
                    openArticle(a, false);

                    if (viewListener != null) {
                        viewListener.onArticleSelected(a);
                    }
                }
            } else if (params.containsKey("tokens")) {
                runJavaScript("jwindow.listen(TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            }

        } else if (command.equalsIgnoreCase("print")) {
            // printing is not handled here

        } else if (command.equalsIgnoreCase("pageview")) {
            // Three outcomes: an article found here is made current; the open issue with no
            // matching article clears the current article and jumps to the page number; any other
            // issue opens either the downloaded copy in the newspaper view or an order screen, and
            // returns without the mode change below.
            if (params.containsKey("artid") || params.containsKey("issueid")) {
                String articleKey = params.get("artid");
                String issueId = params.get("issueid");
                String pageNumber = params.get("page");

                Article targetArticle = findArticle(articleKey);
                if (targetArticle != null) {
                    openArticle(targetArticle, false);

                } else {
                    // getIssueId is compared with equals, so a null issueId never matches here.
                    if (issue != null && issue.getIssueId().equals(issueId)) {
                        openArticle(null, false);
                        // A page number with any non-digit is ignored, leaving only the article
                        // cleared.
                        if (viewListener != null && TextUtils.isDigitsOnly(pageNumber)) {
                            issue.setCurrentPage(Integer.parseInt(pageNumber));
                            viewListener.onJumpToPage();
                        }

                    } else {
                        if (!TextUtils.isEmpty(issueId) || !TextUtils.isEmpty(articleKey)) {
                            MyLibraryItem i = PressReaderApplication.instance.getMyLibrary().getItem(issueId);
                            // A downloaded issue opens natively at the requested article and page.
                            if (i != null && i.isDownloaded()) {
                                Intent intent = PressReaderApplication.instance.getSharedState().newspaperViewIntent();
                                intent.putExtra("issue_id", i.getIssueId());
                                intent.putExtra("article_id", articleKey);
                                intent.putExtra("page_number", pageNumber);
                                activity.startActivity(intent);

                            } else {
                                // Otherwise the order screen needs a cid: read from article info
                                // when no issue id was given, or taken as the first four
                                // characters of the issue id.
                                String cid = "";
                                if (TextUtils.isEmpty(issueId)) {
                                    JsonElement info = ArticleHelper.fetchArticleInfo(selectedService, articleKey);
                                    if (info != null) {
                                        cid = info.getAsJsonObject().getAsJsonPrimitive("CID").getAsString();
                                    }
                                } else {
                                    cid = issueId.substring(0, 4);
                                }

                                // Without a cid nothing is opened.
                                if (!TextUtils.isEmpty(cid)) {
                                    Intent intent = PressReaderApplication.instance.getSharedState().newOrderIntentForCid(cid);
                                    // When parseDate can read a date from the id, it preselects
                                    // the order date in yyyy-MM-dd form.
                                    Date d = MyLibraryItem.parseDate(issueId);
                                    if (d != null) {
                                        intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(d));
                                    }
                                    activity.startActivity(intent);
                                }
                            }
                        }
                        return;
                    }
                }
            }

            // Reached for the first two outcomes, and also when neither artid nor issueid was
            // given.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewListener != null) {
                        viewListener.onModeChanged();
                    }
                }
            });

        } else if (command.equalsIgnoreCase("init")) {
            // initialized must be set before sendInit, whose final updateOnlineState call returns
            // at once while it is false.
            initialized = true;
            sendInit();

        } else if (command.equals("readingStats")) {
            // The page holds the trace; it is handed back to addReadingStats.
            String data = params.get("tokens");
            String script = "jwindow.addReadingStats(TextViewAPI.getWaitingData(" + JSONObject.quote(data) + "))";
            runJavaScript(script);

        } else if (command.equalsIgnoreCase("ftsquery")) {
            // Cleared first so an empty query leaves no stale results for getftsresults.
            searchResults = null;
            String queryString = params.get("searchText");
            if (!TextUtils.isEmpty(queryString)) {
                searchResults = SearchController.collectArticles(new SearchDatabase.SearchQuery(queryString));
                SearchController.SearchCounts p = SearchController.countIssues(new SearchDatabase.SearchQuery(queryString));
                // The page's cidCount receives yearCount and its midCount receives issueCount.
                runJavaScript(String.format("TextViewAPI.ftsPutStatistics({totalCount:%d, cidCount:%d, midCount:%d})", p.totalCount, p.yearCount, p.issueCount));
            }

        } else if (command.equalsIgnoreCase("getftsresults")) {
            // Each result is sent in its own call, then ftsFinalize closes the list; with no
            // stored results only ftsFinalize is sent.
            for (JSONObject a : toJsonList(searchResults)) {
                runJavaScript("TextViewAPI.ftsPut(" + a.toString() + ")");
            }
            runJavaScript("TextViewAPI.ftsFinalize(1)");

        } else if (command.equalsIgnoreCase("updateSearchText")) {
            String data = params.get("tokens");
            runJavaScript("jwindow.updateSearchText(TextViewAPI.getWaitingData(" + JSONObject.quote(data) + "))");

        } else if (command.equalsIgnoreCase("purchaseIssue")) {
            if (params.containsKey("articleid")) {
                String articleKey = params.get("articleid");
                // Article info is fetched on the bridge thread; only the activity start is posted
                // to the handler.
                JsonElement info = ArticleHelper.fetchArticleInfo(selectedService, articleKey);
                if (info != null) {
                    String cid = info.getAsJsonObject().getAsJsonPrimitive("CID").getAsString();
                    Date issueData = null;
                    try {
                        // IssueDate is parsed with a US locale; on a parse error the order screen
                        // opens without a preselected date.
                        issueData = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(info.getAsJsonObject().getAsJsonPrimitive("IssueDate").getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(cid)) {
                        final Intent intent = PressReaderApplication.instance.getSharedState().newOrderIntentForCid(cid);
                        if (issueData != null) {
                            intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(issueData));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.startActivity(intent);
                            }
                        });
                    }
                }
            }

        } else if (command.equalsIgnoreCase("showCatalog")) {
            if (params.containsKey("tokens")) {
                runJavaScript("jwindow.getResults('showCatalog', TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            } else {
                // initMainHandler is called before each use of mainHandler here, as everywhere in
                // this class.
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(PressReaderApplication.instance.getSharedState().localStoreIntent());
                    }
                });
            }

        } else if (command.equalsIgnoreCase("goback")) {
            if (viewListener != null) {
                MainHandlerHolder.initMainHandler();
                MainHandlerHolder.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewListener.onBack();
                    }
                });
            }

        } else if (command.equalsIgnoreCase("bookmark")) {
            if (params.containsKey("artid")) {
                Article a = findArticle(params.get("artid"));
                if (a != null) {
                    // The article's summaryText holds the bookmark id while bookmarked, and is
                    // null otherwise.
                    if ("added".equals(params.get("type"))) {
                        a.summaryText = params.get("bookmarkId");
                    } else {
                        a.summaryText = null;
                    }
                }
            }

        } else if (command.equals("updateUI")) {
            if (params.containsKey("tokens")) {
                runJavaScript("jwindow.updateUI(TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
            }

        } else if (command.equals("signIn")) {
            Intent i = PressReaderApplication.instance.getSharedState().authorizationIntent(false, null);
            // Request code 1984 is matched in onActivityResult to tell the page when sign-in was
            // cancelled.
            activity.startActivityForResult(i, 1984);

        } else if (command.equals("uistate.bars.bottom")) {
            if (params.containsKey("visible")) {
                // True only for the exact string 1.
                bottomBarVisible = "1".equals(params.get("visible"));
            }

        } else if (command.equals("articleCommentsCountUpdate")) {
            if (viewListener != null) {
                // count must parse as an integer.
                viewListener.onCommentCountChanged(params.get("artid"), Integer.valueOf(params.get("count")));
            }

        } else if (command.equals("bookmarked")) {
            if (viewListener != null) {
                viewListener.onBookmarkChanged(params.get("artid"), "added".equals(params.get("action")) ? params.get("bookmarkId") : null);
            }

        } else if (command.equals("externalAuthentication")) {
            final String provider = params.get("provider");
            // Kept in a field so onActivityResult can pass results on to it.
            externalAuthHandler = PressReaderApplication.instance.getSettingsHelper();
            externalAuthHandler.getProvider(provider).share(activity, selectedService, new AuthProvider.AuthCallback() {
                @Override
                public void onSuccess(String authId) {

                    PressReaderApplication.instance.getAnalyticsTracker().logLogin(provider);

                    // Success sends the quoted id; failure calls the same function with no
                    // argument.
                    runJavaScript("TextViewAPI.processExternalAuth(" + JSONObject.quote(authId) + ")");
                }

                @Override
                public void onFailure() {
                    runJavaScript("TextViewAPI.processExternalAuth()");
                }
            });

        } else if (command.equals("showAccount")) {
            activity.startActivity(PressReaderApplication.instance.getSharedState().createAccountIntent());

        } else if (command.equals("analytics")) {
            runJavaScript("jwindow.getResults('analytics', TextViewAPI.getWaitingData(" + JSONObject.quote(params.get("tokens")) + "))");
        }
    }

    /**
     * Sends the first scripts after the page reports init: device info, the service URL, feature
     * parameters, one registration per external auth provider, and last the online state, which
     * also opens the script queue.
     */
    private void sendInit() {
        // deviceType is Tablet when DisplayUtils.screenSize is above 3; uiLanguage joins the
        // language and lower-cased country, e.g. en and US give en-us, before normalizeCode.
        runJavaScript(String.format("TextViewAPI.Init(%s)",
                String.format("{systemName:\'%s\', deviceModel:\'%s\', deviceType:\'%s\', deviceName:\'%s\', osVer:\'%s\', manufacturer:\'%s\', debug:\'%s\', applycss:\'%s\', uiLanguage:\'%s\'}",
                        "Android", Build.MODEL, (DisplayUtils.screenSize > 3) ? "Tablet" : "Phone", Build.DISPLAY, Build.VERSION.RELEASE, Build.MANUFACTURER, 0, PressReaderApplication.instance.getString(R.string.smart_flow_custom_css), com.evsanor.pressreader.android.core.catalog.Language.normalizeCode(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry().toLowerCase()))
        ));

        runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})",
                OnlineResource.onlineView.getBaseUrl(selectedService)));

        // Flags are sent as 1 or 0; IsDeviceAccount and allowDeviceAccountSharing are 0 when there
        // is no service.
        runJavaScript(String.format("TextViewAPI.Parameters({ DisableFullScreen:%s, screensToBuild:%s, IsDeviceAccount:%s, noEventStream:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",
                1, 2, (selectedService != null && selectedService.isSecondType()) ? 1 : 0, 1,
                PressReaderApplication.instance.getAppConfig().opinionEnabled ? 1 : 0,
                selectedService != null && PressReaderApplication.instance.getSettings().isSubscriptionBookmarksAllowed(selectedService.name) ? 1 : 0));

        for (AuthProvider a : PressReaderApplication.instance.getSettingsHelper().getProviders()) {
            runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", a.getId()));
        }

        updateOnlineState(false);
    }

    /**
     * Checks the current article first against its region id, key and article id, then asks
     * articleSource; an empty id or a null source gives null.
     */
    private Article findArticle(String articleId) {
        if (currentArticle != null && (currentArticle.regionId.equals(articleId) || currentArticle.getKey().equals(articleId) || currentArticle.articleId.equals(articleId))) {
            return currentArticle;
        }

        if (articleSource != null && !TextUtils.isEmpty(articleId)) {
            return articleSource.findArticle(articleId);
        }

        return null;
    }

    /**
     * Sends SetOnlineState to the page. The offline state goes out at once when offline mode is
     * on, the network is down, or isUnreachable returns false; otherwise a background task fetches
     * the ticket and preload data and reports online only when a ticket came back.
     */
    private void updateOnlineState(final boolean forceUpdate) {
        if (!initialized) return;

        if (!PressReaderApplication.instance.getSessionManager().isUnreachable()
                || PressReaderApplication.instance.getAppConfig().isOfflineMode()
                || !NetworkUtils.isConnected()) {
            JsonObject data = new JsonObject();
            data.addProperty("state", "offline");
            runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", data.toString()));

        } else {
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ArticleHtmlController updateNetworkState") {
                @Override
                public void run() {
                    JsonObject data = new JsonObject();
                    String ticket = WebServiceApi.getAuthTicket(forceUpdate, selectedService);
                    JsonElement preload = WebServiceApi.getPreloadData(forceUpdate, selectedService);

                    // An empty ticket reports offline even with the network up; preload is
                    // attached only when present.
                    if (!TextUtils.isEmpty(ticket)) {
                        data.addProperty("state", "online");
                        data.addProperty("ticket", ticket);

                        if (preload != null) {
                            data.add("preload", preload);
                        }

                    } else {
                        data.addProperty("state", "offline");
                    }

                    // This script also opens the pending-script queue in runJavaScript.
                    runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", data.toString()));
                }
            });
        }
    }

    /**
     * The WebView calls these methods on its own background thread, not the main thread, so they
     * post UI work to a handler.
     */
    private final class JsBridge {

        @JavascriptInterface
        public void call(final String request) {
            if (!destroyed) {
                AppLogger.instance.verbose(ArticleHtmlController.class.getSimpleName(), "requestFromHtmlView " + request);

                if (request.startsWith("http://") || request.startsWith("https://")) {
                    MainHandlerHolder.initMainHandler();
                    MainHandlerHolder.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // All three outcomes call processExternalAuth with no argument.
                            AuthWebDialog dlg = new AuthWebDialog(activity, request, new ShareCallbacks.AuthWebCallback() {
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
                            // The dialog's client is set before show.
                            dlg.webViewClient = dlg.new AuthWebViewClient();
                            dlg.show();
                        }
                    });

                } else {
                    // The cmd entry is taken out of the parameters, so handleRequest sees only the
                    // rest; a missing cmd gives a null command, which is ignored.
                    Hashtable<String, String> params = SocketServer.parseQueryParams(request);
                    String command = params.remove("cmd");
                    handleRequest(command, params);
                }
            }
        }

        @JavascriptInterface
        public void addReadingStats(final String trace) {
            // When connected, a batch of kind 3 is stamped with the current time and its payload
            // built here from the trace, then sent in the background; when not, the trace is given
            // to addFrames in the background instead.
            final ReadingMapService service = PressReaderApplication.instance.getSubscriptionManager();
            if (NetworkUtils.isConnected()) {
                ReadingFrameBatch batch = ReadingFrameBatch.forKind(3);
                batch.stampCurrentTime();
                final String payload = batch.buildPayload(new ReadingFrameBatch.DataSource() {

                    @Override
                    public List<ReadingFrame> getFrames() {
                        return service.getFrames(trace);
                    }
                });

                PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ReadingMapService") {
                    @Override
                    public void run() {
                        service.sendFrames(payload);
                    }
                });

            } else {
                PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ReadingMapService") {
                    @Override
                    public void run() {
                        service.addFrames(trace);
                    }
                });
            }
        }

        @JavascriptInterface
        public void log(final String message) {
            AppLogger.instance.debug("ArticleHtmlController", message);
        }

        @JavascriptInterface
        public void share(String shareType, String content) {
            // Any throwable is printed and not rethrown to the page.
            try {
                ShareType type = ShareType.tryParse(shareType);
                ShareLauncher.shareContent(activity, selectedService, type, content);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void updateSearchText(String searchText) {
            if (viewListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the search text is not passed on to the listener
                        ViewListener listener = viewListener;
                    }
                });
            }
        }

        @JavascriptInterface
        public void getResults(String callback, String data) {
            AppLogger.instance.verbose("ArticleHtmlController", "getResult callback: " + callback + ", Data: " + data);

            if ("shareEmail".equals(callback)) {
                try {
                    ShareLauncher.shareEmail(activity, new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if ("getTooltipElements".equals(callback)) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        TooltipElements tooltipElements = new TooltipElements();
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject elementJson = array.getJSONObject(i);
                            String id = elementJson.getString("kind");
                            // Page coordinates are scaled by density and shifted down by the
                            // action bar height; each area is 44 dp square, or 28 by 22 dp for a
                            // bookmark. E.g. x=10, y=20 at density 2 gives left 20, top 40 plus
                            // the bar height, right 108 and bottom top+88; a bookmark gets right
                            // 76 and bottom top+44.
                            Rect bounds = new Rect(elementJson.getInt("x"), elementJson.getInt("y"), 0, 0);
                            final float density = DisplayUtils.density;
                            // The compound assignment truncates back to int.
                            bounds.left *= density;
                            bounds.top = (int) (bounds.top * density + PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                            bounds.right = (int) (bounds.left + 44 * density);
                            bounds.bottom = (int) (bounds.top + 44 * density);

                            if ("bookmark".equals(id)) {
                                bounds.right = (int) (bounds.left + 28 * density);
                                bounds.bottom = (int) (bounds.top + 22 * density);
                                tooltipElements.bookmarkRects.add(bounds);
                            } else if ("readmore".equals(id)) {
                                tooltipElements.readMoreRects.add(bounds);
                            }
                        }
                        // Called straight on the bridge thread, not posted to the handler like the
                        // other callbacks.
                        if (viewListener != null) {
                            viewListener.onTooltipElements(tooltipElements);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if ("showCatalog".equals(callback)) {
                try {
                    final JSONObject json = new JSONObject(data);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = PressReaderApplication.instance.getSharedState().localStoreIntent();
                            intent.putExtra("search_text", json.optString("filter"));
                            activity.startActivity(intent);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if ("updateActiveControl".equals(callback)) {
                // The page may send the literal text undefined, which is skipped.
                if (data != null && !"undefined".equals(data)) {
                    try {
                        final JSONObject json = new JSONObject(data);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (viewListener != null) {
                                    viewListener.onActiveControlChanged(json.optInt("top"), json.optInt("height"));
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if ("analytics".equals(callback)) {
                try {
                    JSONObject json = new JSONObject(data);
                    final String type = json.optString("type");
                    // Other types are ignored; a pageview without page throws JSONException, which
                    // is only printed.
                    switch (type) {
                        case "pageview": {
                            PressReaderApplication.instance.getPaymentManager().trackScreen(json.getString("page"));
                            break;
                        }
                        case "event": {
                            PressReaderApplication.instance.getPaymentManager().trackEvent(
                                    json.optString("category"),
                                    json.optString("action"),
                                    json.optString("label"),
                                    json.optInt("value"));
                            break;
                        }
                        case "timing": {
                            PressReaderApplication.instance.getPaymentManager().trackTiming(
                                    json.optString("category"),
                                    json.optString("variable"),
                                    json.optLong("timeSpent"),
                                    json.optString("label"));
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void listen(String data) {
            // Nothing happens if the data holds no article.
            Article a = parseArticle(data);
            if (a != null) {
                openArticle(a, false);
                if (viewListener != null) {
                    viewListener.onArticleSelected(a);
                }
            }
        }

        @JavascriptInterface
        public void updateUI(String data) {
            try {
                final JSONObject json = new JSONObject(data);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewListener != null) {
                            viewListener.onTitleChanged(json.optString("titleBar"));
                        }
                    }
                });

                // A missing deep value gives 0, which goBack treats the same as 1.
                navDepth = json.optInt("deep");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void copyArticle(String articleText) {
            String text = articleText + "\n\n" + PressReaderApplication.instance.buildCopyright(
                    PressReaderApplication.instance.getString(R.string.copyright_send_by_article),
                    PressReaderApplication.instance.getString(R.string.copyright_receipt_article));

            // Above GINGERBREAD_MR1, content.ClipboardManager with ClipData is used; older
            // versions use the text ClipboardManager.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) PressReaderApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(PressReaderApplication.instance.getString(R.string.copied_to_clipboard), text);
                clipboard.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) PressReaderApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
            Toast.makeText(PressReaderApplication.instance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the data as issue JSON and returns the first article of its first page; any missing
     * level or any error gives null.
     */
    private static Article parseArticle(String data) {
        try {
            Issue issue = Issue.fromJsonObject(new JSONObject(data));
            if (issue != null && issue.getPages() != null && !issue.getPages().isEmpty()) {
                Page page = issue.getPages().get(0);
                if (page.articles != null && !page.articles.isEmpty()) {
                    return page.articles.get(0);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * At most one delayed highlight is pending; a new setHighlight call cancels the old one.
     */
    private Runnable highlightRunnable;

    /**
     * Always stores text, even before content is ready, so the gettoc handler can apply it later;
     * with a delay of 0 or less it applies at once.
     */
    public final void setHighlight(final String text, long delay) {
        highlightText = text;
        if (highlightRunnable != null) {
            handler.removeCallbacks(highlightRunnable);
            highlightRunnable = null;
        }

        if (!contentReady) {
            return;
        }

        if (delay > 0) {
            highlightRunnable = new Runnable() {
                @Override
                public void run() {
                    applyHighlight();
                }
            };
            handler.postDelayed(highlightRunnable, delay);
        } else {
            applyHighlight();
        }
    }

    private void applyHighlight() {
        if (contentReady && !destroyed) {
            // Text shorter than 3 characters after trimming clears the highlight, e.g. "ab "
            // clears and "abc" highlights.
            if (highlightText == null || highlightText.trim().length() < 3) {
                runJavaScript("TextViewAPI.HighlightString([''])");
            } else {
                runJavaScript(String.format("TextViewAPI.HighlightString([%s])", JSONObject.quote(highlightText)));
            }
        }
    }

    /**
     * Always records the article, even null; the page jumps only when content is ready and
     * changePage is true.
     */
    public final void openArticle(final Article article, boolean changePage) {
        currentArticle = article;
        if (currentArticle != null && contentReady && changePage) {
            runJavaScript(String.format("TextViewAPI.jumptoArticle(%s)", JSONObject.quote(article.getKey())));
        }
    }

    /**
     * Jumps the page to the issue's current page; needs a non-null issue.
     */
    public final class JumpToPageTask implements Runnable {
        @Override
        public void run() {
            runJavaScript(String.format("TextViewAPI.jumptoPage(%s)", issue.getCurrentPage()));
        }
    }

    /**
     * Guarded by its own monitor; loaded becomes true only after both other fields are set.
     */
    public static final class TocData {
        public String pagesJson;
        public List<JSONObject> articles;
        public boolean loaded;
    }

    /**
     * Builds the whole table of contents under the toc lock, so a gettoc arriving meanwhile waits
     * and then sees the finished result.
     */
    public final class PreloadTocTask extends TaskExecutor.Task {
        public PreloadTocTask(String tag) {
            super(tag);
        }

        @Override
        public void run() {
            synchronized (toc) {
                toc.pagesJson = buildTocJson();
                // A null source gives an empty list, so gettoc still succeeds.
                toc.articles = articleSource != null ? toJsonList(articleSource.getUniqueArticles()) : new ArrayList<JSONObject>();
                toc.loaded = true;
            }
        }
    }

    /**
     * Can be called from any thread; the script is posted to the main thread and run there, so
     * scripts sent from one thread keep their order.
     */
    public final void runJavaScript(final String script) {
        if (destroyed) {
            return;
        }

        // Scripts that carry auth tickets or tokens are logged without their arguments
        String loggedScript = script.contains("SetOnlineState") || script.contains("processExternalAuth")
                ? script.substring(0, script.indexOf('(')) : script;
        AppLogger.instance.verbose("ArticleHtmlController", "runJavaScript:" + loggedScript);

        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.post(new Runnable() {
            public void run() {
                // Before KITKAT the script runs as a javascript: URL; from KITKAT
                // evaluateJavascript is used and its result ignored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(String.format("javascript:%s;", script));
                } else {
                    webView.evaluateJavascript(script, null);
                }

                // The first SetOnlineState opens the queue for good.
                if (script.contains("SetOnlineState")) {
                    canRunQueuedScripts = true;
                }

                // Each run drains one queued script, and that script's own run drains the next, so
                // the whole queue empties in a chain after the online state arrives.
                if (canRunQueuedScripts) {
                    synchronized (pendingScripts) {
                        if (!pendingScripts.isEmpty()) {
                            runJavaScript(pendingScripts.remove(0));
                        }
                    }
                }
            }
        });
    }

    /**
     * When connected, stops reading stats in the page; when disconnected, resends the online state
     * and starts them.
     */
    public final void onNetworkChanged(boolean isConnected) {
        if (isConnected) {
            setReadingStatsRunning(false);
        } else {
            updateOnlineState(false);
            setReadingStatsRunning(true);
        }
    }

    @Override
    public final void onServicesChanged() {
        refreshService(true);
    }

    /**
     * Keeps selectedService only if it is still registered and subscribable; otherwise picks the
     * registry default, else the only registered service, else the first subscribable one. With
     * notify set, a change to a new non-null service resends the online state.
     */
    private void refreshService(boolean notify) {
        if (!ServiceRegistry.getAll().contains(selectedService)) {
            selectedService = null;
        }

        // oldService is taken after an unregistered service was cleared to null, so a swap away
        // from a removed service always counts as a change.
        Service oldService = selectedService;
        try {
            List<Service> subscribableServices = PressReaderApplication.instance.getSessionManager().getServices(false, false);
            if (!subscribableServices.contains(selectedService)) {
                Service defaultService = ServiceRegistry.getDefault();
                if (defaultService != null) {
                    selectedService = defaultService;

                } else {
                    List<Service> allServices = new ArrayList<>(ServiceRegistry.getAll());
                    if (allServices.size() == 1) {
                        selectedService = allServices.get(0);
                    } else if (subscribableServices.size() > 0) {
                        selectedService = subscribableServices.get(0);
                    }
                }
            }
        } finally {
            // In finally, so the online state is still refreshed if the lookup throws after a new
            // service was chosen.
            if (oldService != selectedService && selectedService != null && notify) {
                updateOnlineState(false);
            }
        }
    }

    /**
     * Waits in 500 ms steps until the page sends ready; for TopNews it also submits a preload
     * fetch on every waiting step.
     */
    public final void showView(final ViewMode mode, final SearchDatabase.SearchQuery query) {
        if (!pageLoaded && !destroyed) {
            if (mode == ViewMode.TopNews) {
                PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ArticleHtmlController preload") {
                    @Override
                    public void run() {
                        WebServiceApi.getPreloadData(false, selectedService);
                    }
                });
            }
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showView(mode, query);
                                    }
                                }, 500
            );
            return;
        }

        viewMode = mode;
        if (mode.equals(ViewMode.Search)) {
            // Search and Opinion need a non-null query, whose toString is inserted as the
            // argument.
            runJavaScript(String.format("TextViewAPI.showFtsView(%s)", query.toString()));

        } else if (mode.equals(ViewMode.TopNews)) {
            runJavaScript(String.format("TextViewAPI.showTopNewsView()"));

        } else if (mode.equals(ViewMode.Bookmarks)) {
            runJavaScript(String.format("TextViewAPI.showBookmarksView()"));

        } else if (mode.equals(ViewMode.Monitors)) {
            runJavaScript(String.format("TextViewAPI.showMonitorsView()"));

        } else if (mode.equals(ViewMode.Opinion)) {
            runJavaScript(String.format("TextViewAPI.showOpinion(%s)", query.toString()));

        } else if (mode.equals(ViewMode.Profile)) {
            if (query != null) {
                queueScript(String.format("TextViewAPI.showProfileView(%s)", query.toString()), "showProfileView");
            } else {
                queueScript("TextViewAPI.showProfileView()", "showProfileView");
            }

        } else {
            // Any other mode, including SmartFlow, shows the text view and then opens the query's
            // article once the view is active.
            runJavaScript("TextViewAPI.showTextView()");
            if (query != null) {
                openArticleDelayed(query.article);
            }
        }
    }

    public Runnable updateTextRunnable;

    /**
     * Polls every 250 ms until the table of contents has been pushed, then passes jsonData to the
     * page unchanged.
     */
    public final void updateDynamicArtInfo(final String jsonData) {
        if (!contentReady && !destroyed) {
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDynamicArtInfo(jsonData);
                                    }
                                }, 250
            );
            return;
        }

        runJavaScript(String.format("TextViewAPI.updateDynamicArtInfo(%s)", jsonData));
    }

    private ShareLauncher shareManager = new ShareLauncher();
    private SocialAuthManager externalAuthHandler;

    private FileChooserClient chromeClient;

    /**
     * Forwards results to the external auth handler and the file chooser, then reports a cancelled
     * sign-in, request 1984, to the page.
     */
    @SuppressLint("NewApi")
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (externalAuthHandler != null) {
            externalAuthHandler.onActivityResult(requestCode, resultCode, data);
        }
        if (chromeClient != null) {
            chromeClient.handleActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 1984 && resultCode == Activity.RESULT_CANCELED) {
            runJavaScript("TextViewAPI.authCancelled()");
        }
    }

    /**
     * Callbacks to the hosting screen; some are posted to the handler thread, while others, such
     * as onTooltipElements, onArticleSelected and onVisibilityToggled, are called straight from
     * the bridge thread.
     */
    public interface ViewListener {
        void onJumpToPage();

        void onActiveControlChanged(int top, int height);

        void onTooltipElements(TooltipElements tooltipElements);

        void onArticleSelected(Article targetArticle);

        void onTitleChanged(String titleBar);

        void onModeChanged();

        void onCommentCountChanged(String artId, int commentCount);

        void onBookmarkChanged(String artId, String bookmarkId);

        void onVisibilityToggled(boolean visible);

        void onTextViewUpdated();

        void onBack();
    }

    /**
     * Screen-pixel areas of the bookmark and read-more controls, built in getResults.
     */
    public static final class TooltipElements {
        public List<Rect> bookmarkRects = new ArrayList<>();
        public List<Rect> readMoreRects = new ArrayList<>();
    }

}
