/*
 * Holds the app's configuration, where each value comes from an Android resource unless the cached
 * remote config has an override under the same lower-case key. The constructor reads every value
 * with loadResources and then derives feature flags in computeFeatureFlags, which must come second
 * because several flags read offlineMode. fetchRemoteConfig asks the server for its config
 * strings, rewrites app_config.xml and the stored version when the server's version is newer or
 * the update is mandatory, then reloads the overrides from that file and rereads the values. Many
 * feature getters return constants in this class.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.XmlEscaper;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.core.util.XmlNode;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class AppConfig {

    /**
     * Preferences key for the config_version of the file last written by fetchRemoteConfig; -1
     * stands for none stored.
     */
    protected static String CONFIG_VERSION_KEY = "current_config_version";


    // SOCIAL PROVIDERS
    protected String facebookAppId;
    protected String facebookAppSecret;
    protected String twitterAppId;
    protected String twitterAppSecret;
    private String instapaperAppId;
    private String instapaperAppSecret;
    private String evernoteAppId;
    private String evernoteAppSecret;

    /**
     * Refilled in place by loadResources from comma-separated resources; String.split does not
     * trim, so "a, b" gives "a" and " b".
     */
    public List<String> nativeSocialSignIn = new ArrayList<String>();
    public List<String> nativeSocialProviders = new ArrayList<String>();

    // GENERAL
    public String appName;
    private String appLabel;
    private int minArticleLength;
    public boolean translateEnabled;
    private boolean offlineMode;
    public boolean helpEnabled;
    private int myLibrarySortMode;
    public int supplementsSortingOrder;
    public int issueBalanceAlert;
    public boolean showTrialAlert;
    public boolean newspaperViewTopbarLogo;
    public boolean rateUsDisable = false;
    private boolean smartFlowEnabled;
    private boolean smartSearchEnabled;
    private boolean googleAnalyticsEnabled;
    private String googleAnalyticsWebId;
    public String feedbackEmail;
    public boolean showPurchaseAdviceSection;

    public boolean newsfeedEnabled;
    private boolean bookmarksEnabled;
    public boolean monitorsEnabled;
	public boolean hotspotHubEnabled;

	private String visibleServiceName;

    /**
     * Field initializers run before this body, so overrides is an empty map here and every value
     * comes straight from resources.
     */
    public AppConfig() {
        loadResources();
        computeFeatureFlags();
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isSmartFlowActive() {
        return isSmartFlow();
    }



    /**
     * Every flag here reads its switch from resources directly rather than through
     * getConfigBoolean, so remote overrides do not change these switches; a switch counts only if
     * its text is "true" in any case. It reads offlineMode, so loadResources must have run first.
     */
    public void computeFeatureFlags() {
        // Unlike the flags below, smart flow ignores offline mode; it needs Honeycomb or later and
        // a performance level of at least 3.
        smartFlowEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.smart_flow_enabled))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && DeviceInfo.performanceLevel >= 3;

        // These four flags share one rule: switch on, not offline, Honeycomb or later, performance
        // level at least 3; offline_mode true turns all four off.
        smartSearchEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.smart_search_enabled))
                && !isOfflineMode()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && DeviceInfo.performanceLevel >= 3;

        newsfeedEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.newsfeed_enabled))
                && !isOfflineMode()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && DeviceInfo.performanceLevel >= 3;

        bookmarksEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.bookmarks_enabled))
                && !isOfflineMode()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && DeviceInfo.performanceLevel >= 3;

        monitorsEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.monitors_enabled))
                && !isOfflineMode()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && DeviceInfo.performanceLevel >= 3;

		// Also requires GooglePlayServicesUtil.isGooglePlayServicesAvailable(...) to return 0.
		hotspotHubEnabled = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.hotspothub_enabled))
				&& !isOfflineMode()
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApplication.instance) == 0;

        // The opinion flags reuse smartFlowEnabled, so they must stay below it in this method;
        // their switches are bool resources, not strings.
        opinionEnabled = smartFlowEnabled
                && PressReaderApplication.instance.getResources().getBoolean(R.bool.opinion_enabled)
                && !isOfflineMode();

        // Trends needs everything opinion needs plus its own switch and available Google Play
        // services.
        opinionTrendsEnabled = smartFlowEnabled
                && PressReaderApplication.instance.getResources().getBoolean(R.bool.opinion_enabled)
                && PressReaderApplication.instance.getResources().getBoolean(R.bool.opinion_trends_enabled)
                && !isOfflineMode() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApplication.instance) == 0;
	}

    public boolean isSmartFlow() {
        return smartFlowEnabled;
    }

    public boolean isSmartSearch() {
        return smartSearchEnabled;
    }

    public boolean isBookmarks() {
        return bookmarksEnabled;
    }

	// READING EXPERIENCE
	public boolean advertisementDisplaySupport;

	// OPINION
	public boolean opinionEnabled;
	public boolean opinionTrendsEnabled;

	// SDK
	private boolean sdkMode;
	private boolean sdkAllowAddAccount;
	public boolean disableSuggestInstall;

	// MISC
	protected boolean enableSocialSignin;

	public boolean allowsAccountSignIn() {

		// Needs online mode, and in SDK mode also the add-account switch: sdkMode true with
		// sdkAllowAddAccount false gives false.
		return !isOfflineMode() && (!sdkMode || sdkAllowAddAccount);
	}

	int defaultAppPanel;
	public boolean enableGooglePlay;
	public boolean allowAppPayment;
	public boolean isIapAllowed;

	public boolean isDefaultCatalogEnabled() {
		return true;
	}

	/**
	 * Values read through getConfigString, getConfigBoolean or getConfigInt prefer an override;
	 * values read from context.getString or getResources ignore overrides. loadConfig calls this,
	 * so it runs again on every load and remote fetch.
	 */
	public void loadResources() {

		Context context = PressReaderApplication.instance;
		// The name and label always come from resources.
		appName = context.getString(R.string.app_name);
		appLabel = context.getString(R.string.app_label);

        facebookAppId = getConfigString(context, R.string.facebook_app_id, "facebook_app_id");
        facebookAppSecret = getConfigString(context, R.string.facebook_app_secret, "facebook_app_secret");
        twitterAppId = getConfigString(context, R.string.twitter_app_id, "twitter_app_id");
        twitterAppSecret = getConfigString(context, R.string.twitter_app_secret, "twitter_app_secret");
        instapaperAppId = getConfigString(context, R.string.instapaper_app_id, "instapaper_app_id");
        instapaperAppSecret = getConfigString(context, R.string.instapaper_app_secret, "instapaper_app_secret");
        evernoteAppId = getConfigString(context, R.string.evernote_app_id, "evernote_app_id");
        evernoteAppSecret = getConfigString(context, R.string.evernote_app_secret, "evernote_app_secret");

        // GENERAL
        minArticleLength = getConfigInt(context, R.string.min_article_length, "min_article_length");
        offlineMode = getConfigBoolean(context, R.string.offline_mode, "offline_mode");
		myLibrarySortMode = getConfigInt(context, R.string.mylibrary_sort_mode, "mylibrary_sort_mode");
		issueBalanceAlert = getConfigInt(context, R.string.issue_balance_alert, "issue_balance_alert");
        showTrialAlert = PressReaderApplication.instance.getResources().getBoolean(R.bool.show_trial_alert);
        feedbackEmail = getConfigString(context, R.string.pref_feedback_email, "pref_feedback_email");
        // Help is off whenever offline mode is on, whatever help_enabled says, and help_enabled
        // itself has no override.
        helpEnabled = !offlineMode && Boolean.parseBoolean(context.getString(R.string.help_enabled));
        advertisementDisplaySupport = getConfigBoolean(context, R.string.advertisement_display_support, "advertisement_display_support");
		sdkMode = context.getResources().getBoolean(R.bool.sdk_mode);
		sdkAllowAddAccount = context.getResources().getBoolean(R.bool.sdk_allow_add_account);
		disableSuggestInstall = context.getResources().getBoolean(R.bool.sdk_disable_suggest_install_pressreader);
        googleAnalyticsEnabled  = getConfigBoolean(context, R.string.enable_google_analytics, "enable_google_analytics");
        googleAnalyticsWebId  = getConfigString(context, R.string.enable_google_analytics_web_id, "enable_google_analytics_web_id");
        visibleServiceName = getConfigString(context, R.string.visible_service_name, "visible_service_name");
        // TextUtils.split returns an empty array for an empty string, so an empty value gives no
        // sections rather than one empty name.
        catalogHubSectionsOrder = TextUtils.split(getConfigString(context, R.string.catalog_hub_sections_order, "catalog_hub_sections_order"), ",");
        showPurchaseAdviceSection = getConfigBoolean(context, R.string.show_purchase_advice_section, "show_purchase_advice_section");
        defaultAppPanel = context.getResources().getInteger(R.integer.default_app_panel);
        // Requires both the config value and GooglePlayServicesUtil.isGooglePlayServicesAvailable(...) returning 0.
        enableGooglePlay = getConfigBoolean(PressReaderApplication.instance, R.string.enable_google_play, "enable_google_play")
                        && GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApplication.instance) == 0;
        enableSocialSignin = context.getResources().getBoolean(R.bool.enable_social_signin);
        allowAppPayment = getConfigBoolean(context, R.bool.allow_app_payment, "allow_app_payment");
        isIapAllowed = getConfigBoolean(context, R.string.is_iap_allowed, "is_iap_allowed");
        supplementsSortingOrder = getConfigInt(context, R.string.supplements_sorting_order, "supplements_sorting_order");
        translateEnabled = getConfigBoolean(context, R.string.translate_enabled, "translate_enabled");
        newspaperViewTopbarLogo = getConfigBoolean(context, R.string.newspaperview_topbar_logo, "newspaperview_topbar_logo");
        rateUsDisable = getConfigBoolean(context, R.string.rate_us_disable, "rate_us_disable");
        // String.split on an empty resource returns one empty element, so the list then holds [""]
        // rather than nothing.
        String[] nativeSocialSignIn_ = context.getResources().getString(R.string.native_social_sign_in).split(",");
        // cleared first, since resources are reloaded after a remote config fetch
        nativeSocialSignIn.clear();
        nativeSocialSignIn.addAll(Arrays.asList(nativeSocialSignIn_));
        String[] nativeSocialSignInProviders = context.getResources().getString(R.string.native_social_sign_providers).split(",");
        nativeSocialProviders.clear();
        nativeSocialProviders.addAll(Arrays.asList(nativeSocialSignInProviders));

        // From here on each key matches its resource name, so every one of these switches can be
        // overridden remotely.
        authorizationRefreshEnabled = getConfigBoolean(context, R.string.authorization_refresh_enabled, "authorization_refresh_enabled");
        brandName = getConfigString(context, R.string.custom_brand_name, "custom_brand_name");
        accountMenuEnabled = getConfigBoolean(context, R.string.account_menu_enabled, "account_menu_enabled");
        hotzoneDisabled = getConfigBoolean(context, R.string.hotzone_disabled, "hotzone_disabled");
        imagesDisabled = getConfigBoolean(context, R.string.images_disabled, "images_disabled");
        publisherInfoHidden = getConfigBoolean(context, R.string.publisher_info_hidden, "publisher_info_hidden");
        restrictedMode = getConfigBoolean(context, R.string.restricted_mode, "restricted_mode");
        rssCopyrightEnabled = getConfigBoolean(context, R.string.rss_copyright_enabled, "rss_copyright_enabled");
        searchIndexEnabled = getConfigBoolean(context, R.string.search_index_enabled, "search_index_enabled");
        signInRequired = getConfigBoolean(context, R.string.sign_in_required, "sign_in_required");
        singleServiceMode = getConfigBoolean(context, R.string.single_service_mode, "single_service_mode");
        whiteLabel = getConfigBoolean(context, R.string.white_label, "white_label");
        showTopNewsOnStart = getConfigBoolean(context, R.string.show_top_news_on_start, "show_top_news_on_start");
        splashAdEnabled = getConfigBoolean(context, R.string.splash_ad_enabled, "splash_ad_enabled");
        hideIssueTitle = getConfigBoolean(context, R.string.hide_issue_title, "hide_issue_title");
        profileEnabled = getConfigBoolean(context, R.string.profile_enabled, "profile_enabled");
        profileHidden = getConfigBoolean(context, R.string.profile_hidden, "profile_hidden");
        trialEnabled = getConfigBoolean(context, R.string.trial_enabled, "trial_enabled");
        mobileDownloadAllowed = getConfigBoolean(context, R.string.mobile_download_allowed, "mobile_download_allowed");
        readEnabled = getConfigBoolean(context, R.string.read_enabled, "read_enabled");
        saveEnabled = getConfigBoolean(context, R.string.save_enabled, "save_enabled");
        shareEnabled = getConfigBoolean(context, R.string.share_enabled, "share_enabled");
        printEnabled = getConfigBoolean(context, R.string.print_enabled, "print_enabled");
        editEnabled = getConfigBoolean(context, R.string.edit_enabled, "edit_enabled");
        accessAllowed = getConfigBoolean(context, R.string.access_allowed, "access_allowed");
	}

	// Switches read from the configuration strings like the ones above
	private boolean authorizationRefreshEnabled, accountMenuEnabled, hotzoneDisabled, imagesDisabled, publisherInfoHidden,
			restrictedMode, rssCopyrightEnabled, searchIndexEnabled, signInRequired, singleServiceMode, whiteLabel,
			profileEnabled, profileHidden, trialEnabled, mobileDownloadAllowed,
			readEnabled, saveEnabled, shareEnabled, printEnabled, editEnabled, accessAllowed;
	public boolean showTopNewsOnStart, splashAdEnabled, hideIssueTitle;
	public String brandName;

	public boolean isAuthorizationRefreshEnabled() { return authorizationRefreshEnabled; }
	/**
	 * A brand counts as custom when custom_brand_name is neither null nor empty.
	 */
	public boolean isCustomBrand() { return !TextUtils.isEmpty(brandName); }
	public boolean isAccountMenuEnabled() { return accountMenuEnabled; }
	public boolean isHotzoneDisabled() { return hotzoneDisabled; }
	public boolean isImagesDisabled() { return imagesDisabled; }
	public boolean isPublisherInfoHidden() { return publisherInfoHidden; }
	public boolean isRestrictedMode() { return restrictedMode; }
	public boolean isRssCopyrightEnabled() { return rssCopyrightEnabled; }
	public boolean isSearchIndexEnabled() { return searchIndexEnabled; }
	public boolean isSignInRequired() { return signInRequired; }
	public boolean isSingleServiceMode() { return singleServiceMode; }
	public boolean isWhiteLabel() { return whiteLabel; }
	public boolean isProfileEnabled() { return profileEnabled; }
	public boolean isProfileHidden() { return profileHidden; }
	public boolean isTrialEnabled() { return trialEnabled; }
	public boolean isMobileDownloadAllowed() { return mobileDownloadAllowed; }
	public boolean isReadEnabled() { return readEnabled; }
	public boolean isSaveEnabled() { return saveEnabled; }
	public boolean isShareEnabled() { return shareEnabled; }
	public boolean isPrintEnabled() { return printEnabled; }
	public boolean isEditEnabled() { return editEnabled; }
	public boolean isAccessAllowed() { return accessAllowed; }

	/** The app runs embedded in a host app (SDK mode). */
	public boolean isEmbeddedMode() { return sdkMode; }

	/** An account can be used: sign-in is allowed here. */
	public boolean hasAccount() { return allowsAccountSignIn(); }

	/** Signed in: the default service exists and is not of the second (anonymous) type. */
	public boolean isLoggedIn() {
		com.evsanor.pressreader.android.core.Service service = ServiceRegistry.getDefault();
		return service != null && !service.isSecondType();
	}

	/** No device is registered yet. */
	public boolean isFirstRun() {
		// Only the presence of the key is checked, not its value.
		return !PressReaderApplication.instance.getSettings().getDefaultPrefs().contains("DeviceId.Value");
	}

	/**
	 * Loads the overrides of the last remote config (cached on disk) over the resources. A new
	 * fetch of the remote config is queued once the splash has authorized the device
	 * (PressReaderApplication.refreshAfterAuthorization), against the server it chose.
	 */
	public void load() {
		// Overrides must be in the map before loadConfig reads values, and flags come after
		// because they read offlineMode; in this class updateSmartFlowSettings runs
		// computeFeatureFlags a second time.
		loadCachedConfig();
		loadConfig();
		computeFeatureFlags();
		updateSmartFlowSettings();
	}

	/** The edition reads its own settings here after the base ones. */
	protected void loadConfig() {
		loadResources();
	}

	/** Flags that depend on the screen are recomputed here (e.g. after a configuration change). */
	public void updateSmartFlowSettings() {
		computeFeatureFlags();
	}

	/** Name of the settings file: the default shared preferences of the package. */
	public String getPreferencesName() {
		// For a package named a.b this gives "a.b_preferences".
		return PressReaderApplication.instance.getPackageName() + "_preferences";
	}

	public String getDatabaseName() {
		// With the product name from this class the file is "pressreader.db"; overriding
		// getProductName or getAppFolderName changes it.
		return getAppFolderName().toLowerCase() + ".db";
	}

	public String getAppFolderName() { return getProductName(); }
	public boolean isSmartFlowEnabled() { return smartFlowEnabled; }
	public boolean isSmartSearchEnabled() { return smartSearchEnabled; }
	public boolean isBookmarksEnabled() { return bookmarksEnabled; }
	/**
	 * Follows hasRadio, which returns false in this class.
	 */
	public boolean isRadioSupported() { return hasRadio(); }
	public boolean isPaymentEnabled() { return allowAppPayment; }
	public boolean isCommentsEnabled() { return false; }
	public boolean isSmartEdition() { return false; }
	public boolean isSampleIssue(String issue) { return false; }
	public boolean isRegistrationDisabled() { return false; }
	public boolean isVoteEnabled() { return false; }
	public boolean isUserIdPackageAppend() { return false; }
	public boolean isFreeApp() { return false; }
	public boolean isSharingHidden() { return false; }
	public boolean isFacebookSharingDisabled() { return false; }
	public boolean isTwitterSharingDisabled() { return false; }
	public boolean isEmailSharingDisabled() { return false; }
	public boolean isEvernoteSharingDisabled() { return false; }
	public boolean isInstapaperSharingDisabled() { return false; }
	public boolean isOneNoteSharingDisabled() { return false; }
	public boolean isPrintSubscriptionsEnabled() { return false; }
	public boolean isFreeBannerSupported() { return false; }
	public boolean isNewBannerSupported() { return false; }
	public String getSmartEditionName() { return appName; }

    public final boolean isSocialSignInEnabled() { return enableSocialSignin; }

    //
    // Remote config support
    //

    final HashMap<String, String> overrides = new HashMap<String, String>();

    /**
     * An exception from the request ends the method before the file or the overrides change; every
     * exception is printed, not thrown.
     */
    public final void fetchRemoteConfig() {
        try {
            final HttpRequestHelper h = new HttpRequestHelper("get-config");

            // Holders let the anonymous listeners below pass results back to this method.
            Holder<String> name = new Holder<String>();
            Holder<Integer> version = new Holder<Integer>();
            Holder<Boolean> isMandatory = new Holder<Boolean>();

            final StringBuilder xml = new StringBuilder();

            // Each received <string> is rebuilt into the buffer with its text escaped, so the
            // buffer keeps every entry in arrival order; the version and mandatory flag are picked
            // out on the way.
            h.responseElement.getChild("string").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    xml.append(String.format("<string name=\"%1$s\">%2$s</string>", name.value, XmlEscaper.escape(body)));

                    if ("config_version".equals(name.value)) {
                        version.value = ParseUtils.parseIntOrDefault(body, 0);
                        return;
                    }
                    if ("IsMandatoryUpdate".equals(name.value)) {
                        isMandatory.value = ParseUtils.parseBooleanOrFalse(body);
                    }
                }
            });

            // Android SAX calls the start listener before the end listener of the same element, so
            // name.value holds the current element's name when end runs.
            h.responseElement.getChild("string").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    name.value = attributes.getValue("name");
                }
            });

            // Defaults for a response without these entries: with version -1 only a missing file
            // or a mandatory flag leads to a write.
            version.value = -1;
            isMandatory.value = false;

            h.send(ServiceRegistry.getDefault());

            // E.g. stored version 5 and server version 6 gives true; server 5, not mandatory, file
            // present gives false. When the file is missing the stored version is not read and the
            // first test already gives true.
            boolean needToUpdate = !configFile().exists() || isMandatory.value || version.value > (configFile().exists() ? PressReaderApplication.instance.getSettings().getDefaultPrefs().getInt(CONFIG_VERSION_KEY, -1) : -1);

            AppLogger.instance.debug("App Config", "need to update mOnlineConfig : " + needToUpdate);

            if (needToUpdate) {
                FileWriter writer = null;

                try {

                    writer = new FileWriter(configFile());
                    // The whole file is replaced, so entries the server no longer sends leave the
                    // file, though values already in overrides stay in memory.
                    writer.write(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources>%s</resources>", xml.toString()));

                    // The version is stored only after the write returns, so a failed write keeps
                    // the old version and the next fetch still sees a newer one.
                    PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                            .putInt(CONFIG_VERSION_KEY, version.value)
                            .commit();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }

            // Runs whether or not the file changed; computeFeatureFlags is not called here, so
            // derived flags keep their values until it runs again.
            loadCachedConfig();

            // reloading application config
            loadConfig();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts each entry of app_config.xml into overrides under its lower-cased name, so
     * "Offline_Mode" is found by the key "offline_mode". The map is not cleared first, so a name
     * absent from the file keeps any value loaded before. A missing or empty file is skipped; a
     * parse failure is printed and keeps entries added before it.
     */
    void loadCachedConfig()
    {
        File configFile = configFile();

	    if (!configFile.exists() || configFile.length() <= 0)
        {
            return;
        }

        try
        {
            XmlNode configRoot = new XmlNode(configFile);
            for (XmlNode entry : configRoot.children)
            {
                overrides.put(entry.getAttribute("name").toLowerCase(), entry.text);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same path for the write in fetchRemoteConfig and the read in loadCachedConfig.
     */
    private static File configFile()
    {
        return new File(DataStorageHelper.getStorageDir(true), "app_config.xml");
    }

    /**
     * An override wins whenever its key is present, even with empty text; only then is the
     * resource string skipped.
     */
    protected final String getConfigString(final Context context, final int fallbackResId, final String configKey)
    {
        String result = overrides.containsKey(configKey)
                ? overrides.get(configKey)
                : context.getString(fallbackResId);

        return result;
    }

    protected final boolean getConfigBoolean(final Context context, final int fallbackResId, final String configKey)
    {
        // Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" read as false.
        boolean result = Boolean.parseBoolean(overrides.containsKey(configKey)
                ? overrides.get(configKey)
                : context.getString(fallbackResId));
        return result;
    }

    public final int getConfigInt(final Context context, final int fallbackResId, final String configKey)
    {
        // Same lookup order as getConfigString, with -1 handed to ParseUtils as the default.
        int result = ParseUtils.parseIntOrDefault(overrides.containsKey(configKey)
                ? overrides.get(configKey)
                : context.getString(fallbackResId), -1);
        return result;
    }

    //
    // Feature support
    //

    public String getVisibleServiceName() {
        return visibleServiceName;
    }

    public boolean isLegacyLayout() {
        return false;
    }

    /**
     * No service is allowed in this class; every name gives false.
     */
    public boolean isAllowedService(String s) {
        return false;
    }

    public boolean isPrimaryEdition() {
        return false;
    }

    public String getProductName() {
        return "PressReader";
    }

    public boolean isTablet() {
        return false;
    }

    public boolean isKiosk() {
        return false;
    }

    public boolean hasWebLogin() {
        return false;
    }

    public boolean hasPrintEdition() {
        return false;
    }

    public boolean hasAudio() {
        return false;
    }

    public boolean hasMyLibrary() {
        return false;
    }

    public boolean hasRadio() {
        return false;
    }

    public boolean hasNewsfeed() {
        return false;
    }

    public boolean hasSubscriptions() {
        return false;
    }

    public boolean hasSharing() {
        return false;
    }

    /**
     * This getter, showsRateUs and isOnlineSupported return true, unlike the getters just above,
     * which all return false.
     */
    public boolean showsAds() {
        return true;
    }

    public boolean showsRateUs() {
        return true;
    }

    public boolean isOnlineSupported() {
        return true;
    }

	/**
	 * Set by loadResources from a comma-separated value.
	 */
	public String[] catalogHubSectionsOrder;
}
