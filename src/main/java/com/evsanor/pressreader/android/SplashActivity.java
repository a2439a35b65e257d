/*
 * Runs the launch screen: plays a slogan animation and unpacks bundled resources, then turns any
 * deep link into a pending intent or server choice, and may request READ_PHONE_STATE for the
 * device id. It then authorizes through a ServiceAuthorizer, downloads app data, may show a timed
 * splash ad, and picks and starts the next screen before finishing. continueStartup is the single
 * re-entry point, called from onResume, the unpack callbacks, connectivity changes and retry
 * buttons. The flags isInitializing, permissionRequested and isStartupFailed make it return early
 * until the right stage. Cache cleanup runs on a background queue only on the short-wait path of
 * proceedToMain.
 */
package com.evsanor.pressreader.android;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resource.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.IssueDirFilter;
import com.evsanor.pressreader.android.core.util.OutdatedFilter;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.core.util.TransferManager;
import com.evsanor.pressreader.android.core.util.YearDirFilter;
import com.evsanor.pressreader.android.core.xmlmodel.ClipInfo;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;
import com.evsanor.pressreader.android.view.WebViewDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Launch activity that also listens for connectivity changes, so startup can resume when the
 * network comes back.
 */
public class SplashActivity extends PermissionHelper implements NetworkUtils.ConnectivityListener {

    protected TextView statusText;
    protected ImageView logoOverlay;
    ProgressBar progressBar;
    /**
     * True while a startup error dialog is showing. continueStartup skips authorization then, and
     * every dialog exit path clears it.
     */
    boolean isStartupFailed;
    /**
     * Set in onPause and cleared in onResume. Ad loading after authorization and the delayed stop
     * dialog both skip while it is true.
     */
    boolean isPaused;
    /**
     * Stays true until resource unpacking completes or fails, so continueStartup calls from
     * onResume before that return at once.
     */
    private boolean isInitializing = true;
    /**
     * The first clip the ad service returned. It is written on the background task and read on the
     * UI thread in loadSplashAd.
     */
    private ClipInfo splashAd;
    /**
     * Guards loadSplashAd against a second concurrent run. It is cleared just before
     * proceedToMain.
     */
    private boolean isLoadingAd;
    /**
     * True from the moment READ_PHONE_STATE is found missing until onPermissionsChecked sees a
     * result for it. Until then continueStartup returns early.
     */
    private boolean permissionRequested;

    /**
     * False only before the first stop dialog is scheduled, so the first one waits and later ones
     * show at once.
     */
    boolean hasWaited;
    WebViewDialog loadingDialog;

    /**
     * Built once on the first continueStartup that gets past the gates, then reused on later
     * calls.
     */
    private ServiceAuthorizer loginHelper;
    /**
     * Taken after the animation starts. proceedToMain uses it to keep the splash up for at least
     * 1500 ms.
     */
    private long startTimeMillis;
    /**
     * Holds the unpack subscription so onDestroy can cut its callbacks.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * When both username and password are non-empty, continueStartup authorizes with them directly
     * instead of running the authorizer's own flow.
     */
    private String username;
    private String password;
    /**
     * Starts from a string resource and may be replaced by a deep link. When non-empty it becomes
     * the authorizer's serviceId and stops tryLoadSplashAd from taking the ad path.
     */
    String serverUrl;
    /**
     * Filled from a jwt or token deep-link parameter, or from stored preferences, and sent to the
     * gifted-access call in applyRadiantAccess.
     */
    String authToken;
    private Uri deepLinkUri;
    /**
     * Screen chosen by handleDeepLink. When set, proceedToMain launches it instead of the normal
     * start screen.
     */
    private Intent pendingIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Clears per-launch link state before the incoming intent is examined.
        username = password = null;
        deepLinkUri = null;
        pendingIntent = null;
        serverUrl = getString(R.string.offline_server_url);
        // Only ACTION_VIEW intents with data are links. Either the scheme or the host must match
        // its resource value for the link to be handled.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (getIntent().getData() != null) {
                String deeplinkHost = getIntent().getData().getHost();
                String scheme = getIntent().getScheme();
                if (getString(R.string.scheme).equals(scheme) || (getString(R.string.deeplink_host).equals(deeplinkHost))) {
                    deepLinkUri = getIntent().getData();
                    // The data is taken off the intent once copied, so later reads of getIntent()
                    // in this activity see no link.
                    getIntent().setData(null);
                    handleDeepLink();
                }
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.progressMessage);
        logoOverlay = (ImageView) findViewById(R.id.logo_drawable_overlay);

        PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader");

        TextView slogan = (TextView)findViewById(R.id.slogan);
        int translationFromDp = 150;
        // The slogan starts 150dp below its place, capped at half the display height. At density
        // 2, 150dp is 300px, so on a 500px-tall display it starts 250px down.
        int translationFromPx = Math.min(DisplayUtils.dpToPx(translationFromDp), getWindowManager().getDefaultDisplay().getHeight() / 2);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(slogan, "alpha", 0, 1);
        alpha.setDuration(1500).setInterpolator(new LinearInterpolator());

        ObjectAnimator translationY = ObjectAnimator.ofFloat(slogan, "translationY", translationFromPx, 0);
        translationY.setDuration(1500).setInterpolator(new LinearInterpolator());

        // Slide and fade run together for 1500 ms, the same span proceedToMain later waits at
        // minimum.
        AnimatorSet as = new AnimatorSet();
        as.play(translationY).with(alpha);
        as.start();

        startTimeMillis = System.currentTimeMillis();

        // Unpacks resources in local mode, with progress delivered on the main thread so it can
        // update statusText.
        ResourceUrlDownloader downloader = new ResourceUrlDownloader();
        downloader.localResource = true;
        final Observable<ResourceUrlDownloader.DownloadProgress> download = downloader
                .download(false)
                .observeOn(AndroidSchedulers.mainThread());

        // Completion and failure are handled alike: both end the initializing stage and continue,
        // so a failed unpack does not stop startup.
        subscriptions.add(download.subscribe(new Subscriber<ResourceUrlDownloader.DownloadProgress>() {
            @Override
            public void onCompleted() {
                isInitializing = false;
                continueStartup();
            }

            @Override
            public void onError(Throwable e) {
                isInitializing = false;
                continueStartup();
            }

            @Override
            public void onNext(ResourceUrlDownloader.DownloadProgress result) {
                // Shows the counts of unpacked and total items as the unpack progresses.
                statusText.setText(PressReaderApplication.instance.getString(R.string.extracting_fs, result.downloaded, result.total));
            }

        }));
    }

    /**
     * Maps deepLinkUri to either a pendingIntent, an authToken or a new serverUrl. The path is
     * matched case-insensitively, and only the first matching branch runs.
     */
    private void handleDeepLink() {
        if (deepLinkUri == null) {
            return;
        }

        String path = deepLinkUri.getPath();
        // All slashes are removed, so "/download/" and "download" both match "download".
        if (!TextUtils.isEmpty(path)) {
            path = path.replace("/", "");
        }

        Intent deepIntent = null;
        if ("download".equalsIgnoreCase(path)) {
            deepIntent = PressReaderApplication.instance.getSharedState().myLibraryIntent();
            deepIntent.putExtra("new_order_cid", deepLinkUri.getQueryParameter("cid"));
            deepIntent.putExtra("new_order_date", deepLinkUri.getQueryParameter("date"));
        } else if ("order".equalsIgnoreCase(path) || "open".equalsIgnoreCase(path)) {
            String cid = deepLinkUri.getQueryParameter("cid");
            String dateStr = deepLinkUri.getQueryParameter("date");
            Date date = null;
            // Slashes and dashes are stripped so separated forms reduce to eight yyyyMMdd digits.
            // Any parse failure leaves date null and only skips the library lookup.
            if (!TextUtils.isEmpty(dateStr)) {
                try {
                    dateStr = dateStr.replace("/", "");
                    dateStr = dateStr.replace("-", "");
                    date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateStr);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    date = null;
                }
            }
            MyLibraryItem item = null;
            // The library lookup needs both a cid and a valid date, otherwise item stays null.
            if (!TextUtils.isEmpty(cid) && date != null) {
                item = PressReaderApplication.instance.getMyLibrary().findIssue(cid, date);
            }

            // Only "open" with an issue already downloaded goes straight to the reader, after
            // selecting that issue. "order", or a missing or undownloaded issue, goes to the order
            // screen with the raw cid and date.
            if (!"order".equalsIgnoreCase(path) && item != null && item.isDownloaded()) {
                deepIntent = PressReaderApplication.instance.getSharedState().newspaperViewIntent();
                item.selectAsCurrent();
            } else {
                deepIntent = PressReaderApplication.instance.getSharedState().newOrderIntent();
                deepIntent.putExtra("forceDownload", "1".equals(deepLinkUri.getQueryParameter("forceDownload")));
                deepIntent.putExtra("new_order_cid", deepLinkUri.getQueryParameter("cid"));
                deepIntent.putExtra("new_order_date", deepLinkUri.getQueryParameter("date"));
            }
        } else if ("publications".equalsIgnoreCase(path)) {
            deepIntent = PressReaderApplication.instance.getSharedState().localStoreIntent();
            List<String> values = new ArrayList<>();
            // Each recognised key adds its extra name to values, and the sequence extra is
            // rewritten on every pass. For "?language=en&country=ca" the final sequence is
            // [language_iso_code, countrycode], which keeps query order. Unknown keys add nothing.
            for (String key : deepLinkUri.getQueryParameterNames()) {
                switch (key) {
                    case "country":
                        values.add("countrycode");
                        deepIntent.putExtra("countrycode", deepLinkUri.getQueryParameter(key));
                        break;

                    case "language":
                        values.add("language_iso_code");
                        deepIntent.putExtra("language_iso_code", deepLinkUri.getQueryParameter(key));
                        break;

                    case "region":
                        values.add("region");
                        deepIntent.putExtra("region", deepLinkUri.getQueryParameter(key));
                        break;

                    case "type":
                        values.add("publication_type");
                        deepIntent.putExtra("publication_type", deepLinkUri.getQueryParameter(key));
                        break;

                    case "category":
                        values.add("category");
                        deepIntent.putExtra("category", deepLinkUri.getQueryParameter(key));
                        break;

                    default:
                        break;
                }
                deepIntent.putExtra("sequence", values.toArray(new String[values.size()]));
            }
        } else if ("channel".equalsIgnoreCase(path)) {
            deepIntent = PressReaderApplication.instance.getSharedState().getChannelIntent();
            String id = deepLinkUri.getQueryParameter("profileID");
            deepIntent.putExtra("profileId", id);
        } else if ("sign-in".equalsIgnoreCase(path)) {
            // These locals shadow the fields of the same name, so the fields stay unchanged. The
            // credentials travel only as extras to the authorization screen.
            String username = deepLinkUri.getQueryParameter("user-name");
            String password = deepLinkUri.getQueryParameter("password");
            deepIntent = PressReaderApplication.instance.getSharedState().authorizationIntent(false, null);
            deepIntent.putExtra("username", username);
            deepIntent.putExtra("password", password);
        } else if (!TextUtils.isEmpty(deepLinkUri.getQueryParameter("jwt"))) {
            authToken = deepLinkUri.getQueryParameter("jwt");
        } else if (!TextUtils.isEmpty(deepLinkUri.getQueryParameter("token"))) {
            authToken = deepLinkUri.getQueryParameter("token");
        } else if ("register-offline-server".equalsIgnoreCase(path) || !TextUtils.isEmpty(deepLinkUri.getQueryParameter("server"))) {
            String newServerUrl = deepLinkUri.getQueryParameter("server");
            boolean allowChangeServerUrl = "true".equalsIgnoreCase(PressReaderApplication.instance.getString(R.string.allow_change_server_url));
            if (allowChangeServerUrl && !TextUtils.isEmpty(newServerUrl)) {
                newServerUrl = newServerUrl.toLowerCase().trim();
                if (newServerUrl.startsWith("http://") || newServerUrl.startsWith("https://")) {
                    serverUrl = newServerUrl;
                    HttpRequestHelper.selectServer(serverUrl);
                    String username = deepLinkUri.getQueryParameter("user-name");
                    String password = deepLinkUri.getQueryParameter("password");
                    // With credentials, the server moves into the authorization intent and
                    // serverUrl is cleared. The authorizer then gets no serviceId from this field,
                    // and tryLoadSplashAd no longer returns false on its account.
                    if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
                        deepIntent = PressReaderApplication.instance.getSharedState().authorizationIntent(false, null);
                        deepIntent.putExtra("username", username);
                        deepIntent.putExtra("password", password);
                        deepIntent.putExtra("SERVER_URL", serverUrl);
                        serverUrl = null;
                    }
                }
            }
        }

        // reloadCatalog is attached only when some branch built an intent. A later link replaces
        // any earlier pendingIntent.
        if (deepIntent != null) {
            if ("1".equals(deepLinkUri.getQueryParameter("reloadCatalog"))) {
                deepIntent.putExtra("reloadCatalog", true);
            }

            pendingIntent = deepIntent;
        }
    }

    /**
     * Removes the dismiss listener first, so closing the dialog from code does not run the
     * listener's finish().
     */
    final void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.setOnDismissListener(null);
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the unpack callbacks from touching views after the activity is destroyed.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only while resumed lets a reconnect restart startup. Each resume also retries
        // continueStartup, which its flags keep from running too early.
        NetworkUtils.addListener(this);
        isPaused = false;

        continueStartup();
    }

    @Override
    protected final void onPermissionsChecked(Hashtable<String, Integer> permissions) {
        if (permissions.containsKey(Manifest.permission.READ_PHONE_STATE)) {
            permissionRequested = false;
            if (PressReaderApplication.instance.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                // Reset the device id once the permission is granted
                PressReaderApplication.instance.appInfo.clearDeviceId();
                PressReaderApplication.instance.appInfo.resolveDeviceId();
                PressReaderApplication.instance.appInfo.saveDeviceId();
            } else {
                finish();
            }
        }
    }

    /**
     * Entry point that may run many times. It waits for unpacking and any permission request, then
     * ensures READ_PHONE_STATE when the id algorithm needs it, then starts authorization unless an
     * error dialog is up.
     */
    final void continueStartup() {
        if (isInitializing || permissionRequested) {
            return;
        }

        // Any stop dialog from an earlier attempt is closed before retrying.
        dismissDialog();

        DeviceIdentifier deviceIdentifier = PressReaderApplication.instance.appInfo;
        // The phone-state permission is only needed when the stored id algorithm, or the default,
        // equals 1 and the device has telephony.
        if (deviceIdentifier.prefs.getDefaultPrefs().getInt("DeviceId.Algorithm", deviceIdentifier.defaultAlgorithm) == 1
                && getPackageManager().hasSystemFeature("android.hardware.telephony")) {
            String[] permissionsToCheck = {Manifest.permission.READ_PHONE_STATE};
            boolean granted = true;
            for (String permission : permissionsToCheck) {
                Context applicationContext = PressReaderApplication.instance.getApplicationContext();
                // Below API 23 permissions are granted at install, so granted stays true and no
                // request is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && applicationContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (!granted) {
                permissionRequested = true;
                String[] permissionsToRequest = {Manifest.permission.READ_PHONE_STATE};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> missing = new ArrayList<>();
                    for (String permission : permissionsToRequest) {
                        // A permission is requested only if it is listed in requestedPermissions
                        // and not yet held.
                        if (PressReaderApplication.instance.requestedPermissions.contains(permission)
                                && !PressReaderApplication.instance.hasPermission(permission)) {
                            missing.add(permission);
                        }
                    }
                    if (!missing.isEmpty()) {
                        requestPermissions(missing.toArray(new String[missing.size()]), 124);
                    }
                }
                // Startup stops here either way and resumes on a later continueStartup once
                // permissionRequested is cleared.
                return;
            }
        }

        // While an error dialog is open nothing restarts. Retry in that dialog clears the flag
        // first and then calls back in.
        if (!isStartupFailed) {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.checking_resources));

            if (loginHelper == null) {
                // This subclass of the authorizer ends the splash on completion and may show the
                // splash ad instead of a retry dialog. Failures with a message are routed to the
                // authorization screen.
                loginHelper = new ServiceAuthorizer(this, true) {
                    @Override
                    public void notifyComplete() {
                        finish();
                        super.notifyComplete();
                    }

                    @Override
                    public void showRetryDialog(String message) {
                        // If the ad path is taken, the retry dialog is not shown and the flow
                        // continues through the ad to proceedToMain.
                        if (!tryLoadSplashAd()) {
                            super.showRetryDialog(message);
                        }
                    }

                    @Override
                    public boolean shouldSkip() {
                        return tryLoadSplashAd();
                    }

                    // Returns false, leaving normal handling, when a server URL is set, or on a
                    // later run with no registered services. Otherwise it starts loadSplashAd and
                    // returns true; for example, a first run with an empty serverUrl always takes
                    // the ad path.
                    private boolean tryLoadSplashAd() {
                        if (!TextUtils.isEmpty(SplashActivity.this.serverUrl)) {
                            return false;
                        }

                        boolean isFirstRun = PressReaderApplication.instance.getAppConfig().isFirstRun();
                        if (!isFirstRun && ServiceRegistry.count() == 0) {
                            return false;
                        }

                        loadSplashAd();
                        return true;
                    }

                    @Override
                    public void onError(String message) {
                        Intent intent = PressReaderApplication.instance.getSharedState().authorizationIntent(false, null);
                        intent.putExtra("SERVER_URL", message);
                        startActivityForResult(intent, 100);
                    }
                };

                if (!TextUtils.isEmpty(serverUrl)) {
                    loginHelper.serviceId = serverUrl;
                }

                // When the authorizer stops, the progress UI is hidden and the connection dialog
                // is scheduled; its dismissal finishes the activity.
                loginHelper.setStopListener(new BaseActionBuilder.StopListener() {
                    @Override
                    public void onStop() {
                        progressBar.setVisibility(View.GONE);
                        statusText.setVisibility(View.GONE);
                        scheduleStopDialog();
                    }
                });
                loginHelper.listener = new ServiceAuthorizer.Listener() {
                    @Override
                    public void onResult(final boolean connected) {
                        applyRadiantAccess();
                        if (PressReaderApplication.instance.getAppConfig().isAuthorizationRefreshEnabled()) {
                            PressReaderApplication.instance.refreshAfterAuthorization();
                        }
                        runAfterAuthorization(new Runnable() {
                            @Override
                            public void run() {
                                if (connected) {
                                    AppPreferences appPrefs = PressReaderApplication.instance.getSettings();
                                    // Configured start panel for new users: 0 Newsfeed, 1
                                    // MyLibrary, 2 LocalStore. Any other value leaves the saved
                                    // start activity unchanged.
                                    int position = PressReaderApplication.instance.getAppConfig().getConfigInt(SplashActivity.this, R.integer.default_app_panel_newuser, "default_app_panel");
                                    switch (position) {
                                        case 0: // top news
                                            appPrefs.setUserStartActivityWithAsk(Newsfeed.class.getName(), false);
                                            break;

                                        case 1: // my library
                                            appPrefs.setUserStartActivityWithAsk(MyLibrary.class.getName(), false);
                                            break;

                                        case 2: // store
                                            appPrefs.setUserStartActivityWithAsk(LocalStore.class.getName(), false);
                                            break;
                                    }
                                }

                                if (!isPaused) {
                                    loadSplashAd();
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {

                    }
                };
                // The finish path does the same access and download steps as onResult but does not
                // change the start panel.
                loginHelper.setFinishListener(new BaseActionBuilder.FinishListener() {
                    @Override
                    public void onFinish() {
                        applyRadiantAccess();

                        runAfterAuthorization(new Runnable() {
                            @Override
                            public void run() {
                                if (!isPaused) {
                                    loadSplashAd();
                                }
                            }
                        });
                    }
                }).setCompleteListener(new BaseActionBuilder.CompleteListener() {
                    @Override
                    public void onComplete() {
                        finish();
                    }
                }).setTitle(getResources().getString(R.string.dlg_authorization_required));
            }

            // With no stored credentials the authorizer runs its own flow; with both present it
            // signs in directly using the device model.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                loginHelper.execute();
            } else {
                loginHelper.authorize(username, password, PressReaderApplication.instance.appInfo.model, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkUtils.removeListener(this);
        // Marks the activity paused so post-download steps and the stop dialog skip ad loading and
        // showing.
        isPaused = true;
    }

    /**
     * Either shows one splash ad and then continues, or continues at once. The flag is reset on
     * every path before proceedToMain, and repeated calls while loading are dropped.
     */
    protected final void loadSplashAd() {
        if (isLoadingAd) {
            return;
        }

        isLoadingAd = true;
        // With ads off or no network, this goes straight to the next screen.
        if (PressReaderApplication.instance.getAppConfig().splashAdEnabled && NetworkUtils.isConnected()) {
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Main -> Load splash screen advertisement") {
                @Override
                public void run() {
                    try {
                        // Only the first returned clip is used. A failed fetch is printed and
                        // leaves splashAd unchanged, which is null unless an earlier call set it.
                        List<ClipInfo> clipsInfoArray = WebServiceApi.getAdSplashScreens(ServiceRegistry.getDefault());
                        if (clipsInfoArray.size() > 0) {
                            splashAd = clipsInfoArray.get(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // View work must run on the UI thread, so the result is handed back here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (splashAd == null) {
                                isLoadingAd = false;
                                proceedToMain();
                            } else {
                                final WebView webView = new WebView(SplashActivity.this);
                                webView.loadUrl(splashAd.url);
                                // Any navigation inside the ad opens outside the app through
                                // ACTION_VIEW instead of in the WebView.
                                webView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(i);
                                        return true;
                                    }

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);
                                        // The ad stays up for its duration counted from page load.
                                        // The timer callback posts through the WebView to reach
                                        // the UI thread, and is skipped if the activity is already
                                        // finishing.
                                        TimerTask task = new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (!SplashActivity.this.isFinishing()) {
                                                    webView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            isLoadingAd = false;
                                                            proceedToMain();
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        Timer timer = new Timer();
                                        // The duration string is read as seconds, with 0.0 as the
                                        // default, and scaled to milliseconds; "2.5" gives a 2500
                                        // ms delay.
                                        int durationInSeconds = (int) (ParseUtils.parseDoubleOrDefault(splashAd.duration, 0.0) * 1000);
                                        timer.schedule(task, durationInSeconds);
                                    }
                                });
                                // The WebView replaces the whole splash layout while the ad is
                                // shown.
                                setContentView(webView);
                            }
                        }
                    });
                }
            });
        } else {
            isLoadingAd = false;
            proceedToMain();
        }
    }

    /**
     * Decides and starts the next screen. It first applies queued link commands, starts background
     * uploads and refreshes, and prefers a pendingIntent. Otherwise it picks a start screen and
     * enforces the 1500 ms minimum.
     */
    protected final void proceedToMain() {
        statusText.setText(null);

        // Iterates a copy, because matching commands are removed from the live list inside the
        // loop.
        LinkedList<HttpRequestHelper.Command> commands = new LinkedList<>(HttpRequestHelper.getCommands());

        for (HttpRequestHelper.Command command : commands) {
            if (command.type == HttpRequestHelper.Command.CommandType.Action) {
                // Each Action command's data is handled as a deep link, so the last one that
                // builds an intent wins pendingIntent.
                deepLinkUri = Uri.parse(command.data);
                handleDeepLink();
                HttpRequestHelper.getCommands().remove(command);
            }
        }

        ReadingMapService srv = PressReaderApplication.instance.getSubscriptionManager();
        // Stored reading events are uploaded only when online.
        if (NetworkUtils.isConnected()) {
            ReadingMapService.UploadStoredEventsTask reportTask = new ReadingMapService.UploadStoredEventsTask(srv, "ReadingMapService");
            PressReaderApplication.instance.getCommonQueue().submit(reportTask);
        }

        // Refreshes preferences in the background. Progress is ignored, and errors are only
        // printed.
        PressReaderApplication.instance.getPreferences().download(false).subscribe(new Action1<ResourceUrlDownloader.DownloadProgress>() {
            @Override
            public void call(ResourceUrlDownloader.DownloadProgress result) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable a) {
                a.printStackTrace();
            }
        });
        PressReaderApplication.instance.getMyLibrary().refresh();

        if (pendingIntent != null) {
            // The authorization screen is started for result 100 so the splash stays behind it to
            // react. Any other pending screen replaces the splash.
            if (PressReaderApplication.instance.getSharedState().authorizationIntent(false, null).getComponent().equals(pendingIntent.getComponent())) {
                startActivityForResult(pendingIntent, 100);
            } else {
                startActivity(pendingIntent);
                finish();
            }
            pendingIntent = null;
            return;
        }
        Intent intent = null;

        // Offline launches always open the library.
        if (!NetworkUtils.isConnected()) {
            intent = PressReaderApplication.instance.getSharedState().myLibraryIntent();
        } else {
            String className = PressReaderApplication.instance.getSettings().getUserStartActivity();
            // The extra is consumed once and honoured only if it names one of the three start
            // screens.
            if (getIntent().hasExtra("next_activity_class_name")) {
                String nextClassName = getIntent().getStringExtra("next_activity_class_name");
                getIntent().removeExtra("next_activity_class_name");
                // Only a start screen may be named, as in the start-screen setting.
                if (Arrays.asList(MyLibrary.class.getName(), Newsfeed.class.getName(), LocalStore.class.getName()).contains(nextClassName)) {
                    className = nextClassName;
                }
            }
            if (TextUtils.isEmpty(className) == false) {
                try {
                    intent = createIntentForClass(className);
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }

                    // Top news is kept only for users who are not logged in and when
                    // showTopNewsOnStart is on. Everyone else is sent to the library.
                    if (intent.getComponent().equals(PressReaderApplication.instance.getSharedState().newsfeedIntent(ArticleHtmlController.ViewMode.TopNews).getComponent())) {
                        if (!PressReaderApplication.instance.getAppConfig().isLoggedIn() && PressReaderApplication.instance.getAppConfig().showTopNewsOnStart) {
                            // keep the top news intent
                        } else {
                            intent = PressReaderApplication.instance.getSharedState().myLibraryIntent();
                        }
                    }

                    // An empty library redirects to the store, including when the library came
                    // from the rule above.
                    if (intent.getComponent().equals(PressReaderApplication.instance.getSharedState().myLibraryIntent().getComponent())
                            && PressReaderApplication.instance.getMyLibrary().getItemCount() == 0) {
                        intent = PressReaderApplication.instance.getSharedState().localStoreIntent();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (intent == null) {
                intent = PressReaderApplication.instance.getSharedState().myLibraryIntent();
            }
        }

        // Time since the animation began, compared with the 1500 ms slogan run.
        long spentTimeMillis = System.currentTimeMillis() - startTimeMillis;

        // Top news opens at once without a transition animation and gets a splash flag.
        if (intent.getComponent().equals(PressReaderApplication.instance.getSharedState().newsfeedIntent(ArticleHtmlController.ViewMode.TopNews).getComponent())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("splash", true);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else if (spentTimeMillis < 1500) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            MainHandlerHolder.initMainHandler();
            final Intent nextIntent = intent;
            MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(nextIntent);
                    finish();
                }
            }, 1500 - spentTimeMillis);

            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("FilesCleaner.cleanFiles()") {
                @Override
                public void run() {
                    // The temp cache is removed in full each time.
                    final File tempDir = DataStorageHelper.getCacheSubdir("temp");
                    FileUtils.deleteRecursively(tempDir);

                    List<MyLibraryItem> mylib = PressReaderApplication.instance.getMyLibrary().getItems();
                    // Library-based pruning runs only when the library has items. The thumbnail
                    // pruning at the end runs regardless.
                    if (!mylib.isEmpty()) {
                        List<String> filesToKeep = new ArrayList<>();
                        final Calendar sevenDaysAgo = Calendar.getInstance();
                        sevenDaysAgo.add(Calendar.DATE, -7);
                        Date dateAgo = sevenDaysAgo.getTime();

                        for (MyLibraryItem item : mylib) {
                            // Every item's local folder name is kept, so the issues scan below
                            // deletes only folders with no library item.
                            filesToKeep.add(item.getLocalDir(false).getName());

                            /* Here we delete issues, that are older than 7 days */
                            if (item.getAddedDate() != null && item.getAddedDate().before(dateAgo)) {
                                File[] oldFiles = item.getCacheDir().listFiles(new OutdatedFilter());
                                // A storage card that is gone leaves no cache folder to list.
                                if (oldFiles != null) {
                                    for (File file : oldFiles) {
                                        FileUtils.deleteRecursively(file);
                                    }
                                }
                            }
                        }

                        // Both roots get the same year and issue pruning. A null or missing root
                        // is skipped.
                        File[] dirsToClean = {
                                DataStorageHelper.getStorageDir(true),
                                PressReaderApplication.instance.getSettings().selectedDir
                        };

                        for (File dir : dirsToClean) {
                            if (dir != null && dir.exists()) {
                                // For current year Y the kept names are Y-5 through Y+4, ten in
                                // all. Other year folders matched by YearDirFilter are deleted.
                                final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                                final int yearsBack = -5, yearsForward = +5;
                                List<String> yearsToKeep = new ArrayList<>();

                                for (int i = yearsBack; i < yearsForward; i++) {
                                    yearsToKeep.add(String.valueOf(currentYear + i));
                                }

                                if (dir.exists()) {
                                    /* We delete years folder, that are older than current - `yearsBack` years
                                       and newer than current + `yearsForward` years */
                                    File[] oldYearFolders = dir.listFiles(new YearDirFilter(yearsToKeep));
                                    for (File file : oldYearFolders) {
                                        FileUtils.deleteRecursively(file);
                                    }
                                }

                                // The issues folder under each root is pruned against the kept
                                // folder names.
                                File cacheDir = new File(dir, "issues");
                                if (cacheDir.exists()) {
                                    /* We delete folders inside issues/ that don't have corresponding issue in MyLibrary */
                                    File[] oldFiles = cacheDir.listFiles(new IssueDirFilter(filesToKeep));
                                    for (File file : oldFiles) {
                                        FileUtils.deleteRecursively(file);
                                    }
                                }
                            }
                        }
                    }
                    // Store thumbnails older than seven days from now are deleted.
                    final Calendar aWeekAgo = Calendar.getInstance();
                    aWeekAgo.add(Calendar.DATE, -7);
                    TransferManager.deleteOlderThan(DataStorageHelper.getCacheSubdir("store_thumbnail"), aWeekAgo.getTimeInMillis());
                }
            });
        } else {
            startActivity(intent);
            finish();
        }
    }

    /**
     * The three start-screen classes map to their shared-state intents. Any other name is loaded
     * by reflection and throws ClassNotFoundException if absent.
     */
    public Intent createIntentForClass(String className) throws ClassNotFoundException {
        Intent intent;

        if (className.equals(MyLibrary.class.getName())) {
            intent = PressReaderApplication.instance.getSharedState().myLibraryIntent();
        } else if (className.equals(LocalStore.class.getName())) {
            intent = PressReaderApplication.instance.getSharedState().localStoreIntent();
        }
        else if (className.equals(Newsfeed.class.getName())) {
            intent = PressReaderApplication.instance.getSharedState().newsfeedIntent(
                    ArticleHtmlController.ViewMode.TopNews);
        } else {
            intent = new Intent(PressReaderApplication.instance, Class.forName(className));
        }

        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100, used for the authorization screen, is handled. Any non-OK result
        // closes the splash, while OK leaves it open.
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public final void onConnectivityChanged(boolean status) {
        if (NetworkUtils.isConnected()) {
            continueStartup();
        }
    }

    // Shows the connection dialog after a delay on the first stop, immediately afterwards
    private void scheduleStopDialog() {
        // An open dialog is closed before a new one is queued.
        dismissDialog();
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is skipped if the activity is finishing or paused by then. Dismissing
                // it by the user finishes the splash; dismissDialog removes that listener first.
                if (!isFinishing() && !isPaused) {
                    dismissDialog();
                    loadingDialog = WebViewDialog.createForCache(SplashActivity.this);
                    loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    loadingDialog.show();
                }
            }
        }, !hasWaited ? Math.min(3000, 3000) : 0L);
        // Set after posting, so only the very first stop waits. A stop before that runnable fires
        // posts another, and each closes the previous dialog before showing its own.
        hasWaited = true;
    }

    /**
     * A token from a deep link takes priority, otherwise a stored radiantAccessToken preference is
     * used. The resource cache is reloaded in both cases, after the access call when there is a
     * token.
     */
    private void applyRadiantAccess() {
        if (TextUtils.isEmpty(authToken)) {
            authToken = PressReaderApplication.instance.getSettings().getDefaultPrefs().getString("radiantAccessToken", authToken);
        }

        if (!TextUtils.isEmpty(authToken)) {
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("applyRadiantAccess") {
                @Override
                public void run() {
                    // The stored token is removed only after the access call and cache reload, and
                    // is removed even when the token came from a deep link.
                    WebServiceApi.manageGiftedAccess("jwt", authToken);
                    PressReaderApplication.instance.getResourceCache().reload();
                    PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                            .remove("radiantAccessToken").apply();
                }
            });
        } else {
            PressReaderApplication.instance.getResourceCache().reload();
        }
    }

    /**
     * Downloads the required data, then runs the given step only if the data is reported up to
     * date. Otherwise it shows a retry dialog.
     */
    private void runAfterAuthorization(final Runnable runnable) {
        Observable<ResourceUrlDownloader.DownloadProgress> dataDownload = PressReaderApplication.instance.getPreferences()
                .download(true).sample(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread());

        dataDownload.subscribe(new Subscriber<ResourceUrlDownloader.DownloadProgress>() {
            @Override
            public void onCompleted() {
                // Completion alone is not enough: stale data after completion is treated as a
                // startup error.
                if (!PressReaderApplication.instance.getPreferences().isUpToDate(true)) {
                    showStartupError();
                } else {
                    runnable.run();
                }
            }

            @Override
            public void onError(Throwable e) {
                showStartupErrorWith(e);
            }

            @Override
            public void onNext(ResourceUrlDownloader.DownloadProgress progress) {
                statusText.setText(PressReaderApplication.instance.getString(R.string.downloding_fs, FileUtils.formatFileSize(progress.downloaded), FileUtils.formatFileSize(progress.total)));
            }
        });
    }

    /**
     * Hides the progress UI and, unless finishing, logs the failure with the up-to-date state and
     * offers retry or cancel. The views are hidden even when the activity is finishing.
     */
    private void showStartupError() {
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        if (!isFinishing()) {
            isStartupFailed = true;

            PressReaderApplication.instance.getPaymentManager().trackEvent("Start up error", "ResourceUrlDownloader",
                    "isDownloadedAll() = " + PressReaderApplication.instance.getPreferences().isUpToDate(true), 0);

            // Back and the negative button both close the splash. Retry clears isStartupFailed
            // before calling continueStartup, so the early-return gate lets it run.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(PressReaderApplication.instance.getString(R.string.error_connection)).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isStartupFailed = false;
                    finish();
                }
            }).setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isStartupFailed = false;
                    dialog.dismiss();
                    continueStartup();
                }
            }).setNegativeButton(PressReaderApplication.instance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isStartupFailed = false;
                    dialog.dismiss();
                    finish();
                }
            }).create();

            // Any dismissal clears the flag, so a dialog closed by other means does not block
            // later retries.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isStartupFailed = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Same as showStartupError, but the dialog shows the throwable's localized message, falling
     * back to its toString when that is empty. It is tracked with value -1.
     */
    private void showStartupErrorWith(Throwable tr) {
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        if (!isFinishing()) {
            isStartupFailed = true;

            PressReaderApplication.instance.getPaymentManager().trackEvent("Start up error", "ResourceUrlDownloader",
                    tr.toString(), -1);

            // An empty or null localized message falls back to the throwable's class and text from
            // toString.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(TextUtils.isEmpty(tr.getLocalizedMessage()) ?
                    tr.toString(): tr.getLocalizedMessage())
                    .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isStartupFailed = false;
                    finish();
                }
            }).setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isStartupFailed = false;
                    dialog.dismiss();
                    continueStartup();
                }
            }).setNegativeButton(PressReaderApplication.instance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isStartupFailed = false;
                    dialog.dismiss();
                    finish();
                }
            }).create();

            // As with the other dialog, any dismissal clears the failure flag so continueStartup
            // can run again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isStartupFailed = false;
                }
            });
            dialog.show();
        }
    }
}
