/*
 * Sets up process-wide services at start-up and hands out shared instances of them to the rest of
 * the app. The constructor stores the object in the static instance, so other code reaches every
 * service through PressReaderApplication.instance as soon as the object exists. Most getters
 * create their object on first call while holding the application's own lock, so every caller gets
 * the same instance. Several getters delegate to overridable create methods, letting a subclass
 * supply its own types. onCreate keeps an order: permissions are cached and device info is read
 * before the article-view check that uses them, background tasks then go to the common queue, and
 * the download client connects last.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.DeviceRegistrar;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.analytics.CrashReporter;
import com.evsanor.pressreader.android.core.analytics.FirebaseTracker;
import com.evsanor.pressreader.android.core.analytics.GoogleAnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.CrashReportService;
import com.evsanor.pressreader.android.core.analytics.Tracker;
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCountriesTable;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.config.FetchConfigTask;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceClient;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.mylibrary.LibraryProvider;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resource.ResourceUrlDownloader;
import com.evsanor.pressreader.android.externalauth.SocialAuthManager;
import com.evsanor.pressreader.android.push.PushRegistrar;
import com.evsanor.pressreader.android.search.SearchDatabase;
import com.evsanor.pressreader.android.search.SearchDbAdapterNDK;

import ep.odyssey.PdfDocument;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Scheduler;
import rx.functions.Action1;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.schedulers.Schedulers;

public class PressReaderApplication extends MultiDexApplication {
    /**
     * Set in the constructor, before onCreate runs; static code such as the widget provider
     * reaches the services through it.
     */
    public static PressReaderApplication instance;
    public boolean enabled;
    public DownloadServiceClient downloader;
    public DeviceIdentifier appInfo;
    /**
     * Holds the permissions listed in the manifest, filled in onCreate; hasPermission reads this
     * set below Android M.
     */
    final HashSet<String> requestedPermissions = new HashSet<>();
    protected AppConfig appConfig;
    protected DeviceRegistrar downloadManager;
    private TaskExecutor commonQueue;
    private TaskExecutor backgroundQueue;
    private AppPreferences settings;
    private UiHelper widgetHelper;
    private ResourceUrlDownloader preferences;
    private NewspaperDao catalogRepository;
    private NewspaperGroupTable catalogIndex;
    private LibraryProvider myLibrary;
    private NewspapersToCountriesTable catalogCache;
    private NewspapersToCategoriesTable catalogStore;
    private IntentFactory sharedState;
    private ReadingMapService subscriptionManager;
    private Tracker paymentManager;
    private FirebaseTracker analyticsTracker;
    private SearchDatabase searchDatabase;
    private ServiceMonitor sessionManager;
    private HotzoneController resourceCache;
    /**
     * While this is null or empty, applyLanguage leaves the system locale in place.
     */
    private static String languageCode;
    private CrashReportService syncManager;

    public PressReaderApplication() {
        instance = this;
    }

    @Override
    public void onTerminate() {
        NetworkUtils.release();
        // Uses the fields, not the getters, so that shutting down never creates a monitor or queue
        // just to stop it.
        if (sessionManager != null) {
            sessionManager.shutdown();
        }
        if (commonQueue != null) {
            commonQueue.shutdown();
        }
        if (backgroundQueue != null) {
            backgroundQueue.shutdown();
        }
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null for an app that requests
            // none, hence the check. A failure is only logged and leaves the set empty, so before
            // Android M hasPermission then returns false for every name.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String r : pi.requestedPermissions) {
                    requestedPermissions.add(r);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Must come before the article-view check below, which reads appInfo.manufacturer.
        appInfo = new DeviceIdentifier(this);

        // Applied early so that resources read during the rest of start-up use the chosen
        // language.
        applyLanguage();

        MainHandlerHolder.initMainHandler();

        DatabaseHelper.ensureInstance();
        DataStorageHelper.registerMediaReceiver();

        // WebView remote debugging is turned on only for debuggable builds, and only from KitKat,
        // where the call exists.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Decided once: after setNewArticleView stores a value, later start-ups skip this block.
        if (!getSettings().hasNewArticleSetting()) {
            boolean newArticleView = true;
            // Below 4.2 (except 4.1 on non-Samsung devices) only whitelisted models get the new article view
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    !(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN
                            && !instance.appInfo.manufacturer.toLowerCase().contains("samsung".toLowerCase()))) {
                // On API 16 from a Samsung device, or on API 15 from any maker, the default
                // becomes false and only a whitelist match turns it back on.
                newArticleView = false;

                String manufacturerModel = android.os.Build.MODEL;
                // Pattern and model are both lowercased, which makes the match case-insensitive,
                // and find() accepts a match anywhere in the model string; the first match ends
                // the loop.
                for (String strPattern : getResources().getStringArray(R.array.smart_flow_white_list_11)) {
                    strPattern = strPattern.toLowerCase();
                    Pattern pattern = Pattern.compile(strPattern);
                    Matcher matcher = pattern.matcher(manufacturerModel.toLowerCase());
                    if (matcher.find()) {
                        newArticleView = true;
                        break;
                    }
                }

            }
            getSettings().setNewArticleView(newArticleView);
        }

        getAppConfig().computeFeatureFlags();
        CookieSyncManager.createInstance(this);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // File-scheme cookies are accepted only above Honeycomb, API 11.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            CookieManager.setAcceptFileSchemeCookies(true);
        }

        // Routes Rx computation work onto the PRCommon executor, so that work shares threads with
        // tasks submitted to getCommonQueue instead of using a separate Rx pool.
        RxJavaPlugins.getInstance().registerSchedulersHook(new RxJavaSchedulersHook() {
            @Override
            public final Scheduler getComputationScheduler() {
                return Schedulers.from(getCommonQueue().getExecutor());
            }
        });
        // Language setup runs as a task on the common queue, off the main thread.
        getCommonQueue().submit(new TaskExecutor.Task("Language.init") {
            @Override
            public void run() {
                Language.initialize();
            }
        });

        DataStorageHelper.scheduleClearCache();

        getAppConfig().load();
        getSyncManager().initCrashReporting();

        // Push registration is queued as well, so start-up does not wait for it.
        getCommonQueue().submit(new TaskExecutor.Task("GCM registration") {
            @Override
            public void run() {
                new PushRegistrar().register();
            }
        });

        // The download client is created and connected last, after the config has loaded and crash
        // reporting has started.
        downloader = new DownloadServiceClient(this);
        downloader.connect();

        AppLogger.instance.info(getString(R.string.app_name), "Started version " + appInfo.versionName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Puts the chosen language back on the resources after a configuration change, then
        // updates the smart-flow settings for the new configuration.
        applyLanguage();
        getAppConfig().updateSmartFlowSettings();
    }

    /**
     * Like the other synchronized getters, this locks the application object, so even two threads
     * making the first call create only one LibraryProvider.
     */
    public final synchronized LibraryProvider getMyLibrary() {
        if (myLibrary == null) {
            myLibrary = new LibraryProvider();
        }
        return myLibrary;
    }

    public void onLibraryItemChanged(MyLibraryItem libraryItem) {
    }

    /**
     * Hook for a screen that starts an operation the user waits on (a progress dialog); an edition
     * may override it.
     */
    public void onBlockingOperationStarted() {
    }

    /**
     * Called from long loops over issue content; an edition may override it to show progress.
     */
    public void reportProgress() {
    }

    /**
     * After a sign-in, the remote configuration is fetched again (it may differ per account), off
     * the main thread.
     */
    public final void refreshAfterAuthorization() {
        getCommonQueue().submit(new FetchConfigTask(getAppConfig(), "Config refresh"));
    }

    public final synchronized ResourceUrlDownloader getPreferences() {
        if (preferences == null) {
            preferences = new ResourceUrlDownloader();
        }
        return preferences;
    }

    public final synchronized UiHelper getWidgetHelper() {
        if (widgetHelper == null) {
            widgetHelper = new UiHelper();
        }
        return widgetHelper;
    }

    public final synchronized AppConfig getAppConfig() {
        if (appConfig == null) {
            appConfig = createAppConfig();
        }
        return appConfig;
    }

    public final synchronized AppPreferences getSettings() {
        if (settings == null) {
            settings = createSettings();
        }
        return settings;
    }

    public final synchronized NewspapersToCountriesTable getCatalogCache() {
        if (catalogCache == null) {
            catalogCache = new NewspapersToCountriesTable();
        }
        return catalogCache;
    }

    public final synchronized NewspapersToCategoriesTable getCatalogStore() {
        if (catalogStore == null) {
            catalogStore = new NewspapersToCategoriesTable();
        }
        return catalogStore;
    }

    public final synchronized DeviceRegistrar getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = createDownloadManager();
        }
        return downloadManager;
    }

    /**
     * Overridable factory; getDownloadManager calls it only while its cached field is null and
     * keeps the result.
     */
    public DeviceRegistrar createDownloadManager() {
        return new DeviceRegistrar();
    }

    public final synchronized IntentFactory getSharedState() {
        if (sharedState == null) {
            sharedState = createSharedState();
        }
        return sharedState;
    }

    /**
     * Overridable factory that getSharedState calls only while its cached field is null; the
     * widget provider builds its launch intents from the result.
     */
    public IntentFactory createSharedState() {
        return new IntentFactory();
    }

    /**
     * Overridable factory that getAppConfig calls only while its cached field is null.
     */
    public AppConfig createAppConfig() {
        return new AppConfig();
    }

    /**
     * Overridable factory that getSettings calls only while its cached field is null.
     */
    public AppPreferences createSettings() {
        return new AppPreferences();
    }

    public final void clearAllData() {
        // Clears the stored downloader settings and resets the last check time to 0 before asking
        // the downloader to download again.
        SharedPreferences prefs = instance.getSharedPreferences("resource_url_downloader_settings", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        ResourceUrlDownloader.saveLastCheckTime(0L);
        // Results are ignored; only errors are logged.
        getPreferences().download(false)
                .subscribe(
                        new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
        WebServiceApi.clearCache();
        // Requests a catalog manager for each registered service, with all three flags set to
        // true.
        Collection<Service> services = ServiceRegistry.getAll();
        for (Service s : services) {
            CatalogManager.getCatalogManager(s, true, true, true);
        }
    }

    public final synchronized NewspaperDao getCatalogRepository() {
        if (catalogRepository == null) {
            catalogRepository = new NewspaperDao();
        }
        return catalogRepository;
    }

    public final synchronized NewspaperGroupTable getCatalogIndex() {
        if (catalogIndex == null) {
            catalogIndex = new NewspaperGroupTable();
        }
        return catalogIndex;
    }

    public OrderHelper createReader(Activity activity) {
        return new OrderHelper(activity);
    }

    public OrderHelper createReader(Activity activity, OrderHelper.OrderContext context) {
        return new OrderHelper(activity, context);
    }

    public static boolean isPdfSupported() {
        // Requires API 11 or later as well as the PDF library's own support flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PdfDocument.IS_SUPPORTED;
    }

    public final synchronized SearchDatabase getSearchDatabase() {
        if (searchDatabase == null) {
            // Chooses the native search adapter when its library has loaded and the Java
            // SearchDatabase otherwise; the choice is fixed at the first call.
            if (!SearchDbAdapterNDK.nativeLoaded) {
                searchDatabase = new SearchDatabase();
            } else {
                searchDatabase = new SearchDbAdapterNDK();
            }
        }
        return searchDatabase;
    }

    public final synchronized Tracker getPaymentManager() {
        if (paymentManager == null) {
            paymentManager = new GoogleAnalyticsTracker();
        }
        return paymentManager;
    }

    public final synchronized FirebaseTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = new FirebaseTracker();
            // The Firebase instance is attached only if the new tracker has not set one itself.
            if (analyticsTracker.firebase == null) {
                analyticsTracker.firebase = FirebaseAnalytics.getInstance(this);
            }
        }
        return analyticsTracker;
    }

    public final synchronized ReadingMapService getSubscriptionManager() {
        if (subscriptionManager == null) {
            subscriptionManager = new ReadingMapService();
        }
        return subscriptionManager;
    }

    public final synchronized TaskExecutor getCommonQueue() {
        if (commonQueue == null) {
            commonQueue = new TaskExecutor("PRCommon");
        }
        return commonQueue;
    }

    public final synchronized ServiceMonitor getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new ServiceMonitor();
        }
        return sessionManager;
    }

    public final synchronized HotzoneController getResourceCache() {
        if (resourceCache == null) {
            resourceCache = new HotzoneController();
        }
        return resourceCache;
    }

    public String buildCopyright(final String sent, final String receipt) {
        return (instance.getResources().getString(R.string.copyright) + instance.getResources().getString(R.string.copyright_address))
                .replace("$YEAR", "" + Calendar.getInstance().get(Calendar.YEAR))
                .replace("$SENT", sent)
                .replace("$RECEIPT", receipt);
    }

    private void applyLanguage() {
        if (TextUtils.isEmpty(languageCode)) {
            return;
        }

        // Locale.setDefault makes the language the JVM default for formatting, and a fresh
        // Configuration carrying only that locale is applied to the base context's resources.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    public final synchronized CrashReportService getSyncManager() {
        if (syncManager == null) {
            syncManager = new CrashReporter();
        }
        return syncManager;
    }

    private SocialAuthManager settingsHelper;

    /**
     * Created on first call and kept for later calls.
     */
    public final SocialAuthManager getSettingsHelper() {
        if (settingsHelper == null) {
            settingsHelper = new SocialAuthManager();
        }
        return settingsHelper;
    }

    /**
     * Runtime permission checks exist only from Android M onward. Earlier versions grant manifest
     * permissions at install time, so this checks the cached manifest permissions there.
     */
    public final boolean hasPermission(String permissionName) {
        // For example, on API 22 the answer is simply whether the manifest lists the name, since
        // such permissions are granted at install time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED : requestedPermissions.contains(permissionName);
    }
}
