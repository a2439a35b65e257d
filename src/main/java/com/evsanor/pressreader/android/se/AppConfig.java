/*
 * Builds the app's settings object once, at construction, from string resources and the inherited
 * config lookups. The constructor fills the edition table, resolves the app id, runs loadConfig,
 * and then picks a Publication from the localized service name. After that it derives the storage
 * folder and internal-memory key from the package name, and finally computes the screen-dependent
 * SmartFlow and SmartSearch flags. Most values are cached in fields and returned by the getters
 * below; isOfflineMode is the exception, rereading its resource on every call. Other classes read
 * the public and package-private fields directly.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Specializes the core configuration. Several overrides combine a local flag with a related one,
 * so a getter's result can differ from the raw resource value it came from.
 */
public final class AppConfig extends com.evsanor.pressreader.android.core.config.AppConfig {

	/**
	 * These public and package-private fields are assigned in loadConfig and read directly by
	 * other classes rather than through getters, so a rename or type change reaches beyond this
	 * class.
	 */
	public boolean webRegistration, bundlesSupport, isFreeApp; boolean debuggable, showFavorites; int autoCleanupAfter;
	private boolean showMyLibraryItemStatuses, myLibraryShowSortButtons, localStoreSortButtons, radioSupport, voteEnabled, smartFlowEnabled2, smartFlowDefault, showAutodelivery,  trialPromotion, smartSearchEnabled2;
	private String loginMethod;
	public String webUpdateSubscriptionUrl;
	private String latestNewsDetailsLabel;
	private boolean amazonIapSupport, webTextView, enablePrintSubscriptions,hideSharing, whatsappSharingEnabled, disableFacebookSharing,disableTwitterSharing, disableEmailSharing, disableEvernoteSharing, disableInstapaperSharing, disableOneNoteSharing;
	private boolean showCategoriesInStore, hideRegister;
	public boolean enableUpdateSubscription;
	private String  articleViewDateFormat;
	private int minArticleLength2;
	
	boolean janrainEnabled, gigyaEnabled, enableComscore, pressPlusEnabled;
	public boolean expiredRedirect;
	private boolean enableOmniture, commentsEnabled;
	public boolean pianoEnabled, allowPaymentConfirmation, skipEndOfTrialDialog;
	boolean inAppPasswordRecovery;
	String janrainAppId, janrainTokenUrl, gigyaAppId, gigyaLoginProviders;

	private String latestNewsUrl, omnitureRsid, omnitureTrackingServer;

	public String registrationUrl, rssUrl, rssCopyright, comscoreCustomerC2, comscoreNsSite, feedbackUrl, onlineButtonName, onlineUrl;
	String passwordRecoveryUrl;
	private String comscorePublisherSecret;

	private String  pressPlusZoneUuid;
	String logoBackgroundColor;
	private boolean latestNewsSupport, sortByDate, userIdPackageAppend;
	public boolean rssSupport, showOnlineView;
	private String smartFlowCustomCss;
	private boolean applySmartFlowFilter;

	private String privSortCids;
	private String privSortString;
	private String privSortTitles;
	private String twitterTag;
	/**
	 * Only a starting value; the constructor always overwrites it with a segment of the package
	 * name.
	 */
	private String appFolderName = "PressReader";
	
	private boolean bookmarksEnabled2;
	private String termsOfUseUrl;
	private String privacyPolicyUrl;
	private boolean freeRegistration;
	private int purchaseAdviceExpirationPeriod;	
	private  boolean purchaseAdviceGotoOrder;

	final private int configVersion = 2;

	private boolean forceDebug;
	private boolean freeBannerSupport, newBannerSupport;
	boolean stretchSplashScreen;
	private int onlineHeight, onlineWidth;

	
	/**
	 * Identifies which publisher build is running. The constructor assigns OTHER when no service
	 * name or package rule matches.
	 */
	public  enum Publication {OTHER, KATHIMERINI, DIARIO, KIOSKOYMAS, MAINICHI, SUN_MEDIA, PHILADELPHIA, PHILIPPINE, MY_STAR, DAILYTEL, GOLDCOAST, JDM, JDQ, TVA, CANADIAN_NEWSPAPERS, TORONTO_SUN, CALGARY_SUN, LONDON_FREE_PRESS, OTTAWA_SUN, WINNIPEG_SUN, EDMONTON_SUN, QUEST, LEAGUE_CENTRAL_NRL2012, GLUSKIN_SHEFF, BOSTON_GLOBE, INDICE, CLARIN, OLE, HNA, LA_NACION, DIARIOS_REVISTAS, KIOSKO_PERFIL, POST_MEDIA, TIMES_UK, LA_NACION_GROUP;

		/**
		 * Linear scan comparing each array entry with equals. An empty array gives false, and so
		 * does a null publication, because no entry equals null.
		 */
		public static boolean isOneOf(Publication[] publications, Publication publication) {
			for (Publication candidate : publications) {
				if (candidate.equals(publication)) {
					return true;
				}
			}
			return false;
		}
	}
	private String smartEditionName, host;
	Publication publication;
	private boolean enableSort;
	private Publication sunMediaEdition;
	/**
	 * Keys must match the service_name resource exactly, case included. A hit makes the
	 * publication SUN_MEDIA and records the specific edition in sunMediaEdition.
	 */
	private HashMap<String, Publication> editionsByName = new HashMap<String, Publication>();
	private HashMap<String, Publication> editionsByNameCopy = new HashMap<String, Publication>();
	private boolean philadelphiaFlag;
	private boolean kioskoymasFlag;
	private String appId;
	/**
	 * Replaced in the constructor by the app folder name followed by ".UseInternalMemory", so each
	 * package gets its own key.
	 */
	private String internalMemoryKey = "PressReader.UseInternalMemory";
	/**
	 * Replaced in loadConfig by the parsed comma-separated resource, so the empty list lasts only
	 * until then.
	 */
	private List<String> sampleIssueCids = new ArrayList<String>(); 
	

	/**
	 * Order matters here. The edition map must be filled before the service-name chain reads it,
	 * and appId is set before loadConfig runs. updateSmartFlowSettings comes last.
	 */
	public AppConfig() {
		final Context ctx = PressReaderApplication.instance;

		editionsByName.put("Le Journal De Quebec SmartEdition", Publication.JDQ);
		editionsByName.put("Le Journal De Montreal SmartEdition", Publication.JDM);
		editionsByName.put("TVA e-Magazine", Publication.TVA);
		editionsByName.put("Toronto Sun SmartEdition", Publication.TORONTO_SUN);
		editionsByName.put("Calgary Sun SmartEdition", Publication.CALGARY_SUN);
		editionsByName.put("Ottawa Sun SmartEdition", Publication.OTTAWA_SUN);
		editionsByName.put("Edmonton Sun SmartEdition", Publication.EDMONTON_SUN);
		
		editionsByName.put("Winnipeg Sun SmartEdition", Publication.WINNIPEG_SUN);
		editionsByName.put("London Free Press SmartEdition", Publication.LONDON_FREE_PRESS);
		editionsByName.put("Sun Media SmartEdition", Publication.CANADIAN_NEWSPAPERS);

		// get from localization resources
		appId = ctx.getString(R.string.app_id);
		// A blank app_id resource falls back to the application package name.
		if (ParseUtils.isBlank(appId))
			appId = PressReaderApplication.instance.getApplicationContext().getPackageName();
		loadConfig();

		
		// The chain is tested top to bottom and the first match wins. That matters for the
		// startsWith test, which would also catch names that later branches test exactly.
		String serviceName = ctx.getString(R.string.service_name);
		if ("Kathimerini".equals(serviceName)) {
			publication = Publication.KATHIMERINI;
		} else if ("Diario ABC".equals(serviceName)) {
			publication = Publication.DIARIO;
		} else if ("The Boston Globe Replica Edition".equals(serviceName)) {
			this.publication = Publication.BOSTON_GLOBE;
		} else if (serviceName.startsWith("Kioskoymas")) {
			publication = Publication.KIOSKOYMAS;
			// The flag is true only for the exact name. For example, "Kioskoymas Premium" still
			// selects KIOSKOYMAS, but it leaves the flag false.
			kioskoymasFlag = "Kioskoymas".equals(serviceName);
		} else if ("Mainichi RT".equals(serviceName)) {
			publication = Publication.MAINICHI;
		} else if ( editionsByName.containsKey(  serviceName ) ) {
			publication = Publication.SUN_MEDIA;
			sunMediaEdition = editionsByName.get( serviceName );
		} else if ("Philadelphia Daily News".equals(serviceName) || "The Philadelphia Inquirer Digital Edition".equals(serviceName)) {
			publication = Publication.PHILADELPHIA;
			// Both Philadelphia names share one publication value; this flag alone tells the
			// Inquirer apart from the Daily News.
			philadelphiaFlag =  "The Philadelphia Inquirer Digital Edition".equals(serviceName);
		} else if ("Philippine Daily Inquirer SmartEdition".equals(serviceName) ) {
			publication = Publication.PHILIPPINE;
		} else if ( "The Star".equals(serviceName) ) {
			publication = Publication.MY_STAR;
		} else if ("The Daily Telegraph SmartEdition".equals(serviceName)) {
			publication = Publication.DAILYTEL;
		} else if ("Gold Coast Bulletin SmartEdition".equals(serviceName)) {
			this.publication = Publication.GOLDCOAST;
		} else if ("Quest Community eNewspapers".equals(serviceName)) {
			this.publication = Publication.QUEST;
		} else if ("League Central NRL".equals(serviceName)) {
			this.publication = Publication.LEAGUE_CENTRAL_NRL2012;
		} else if ("Gluskin Sheff".equals(serviceName)) {
			this.publication = Publication.GLUSKIN_SHEFF;
		} else if ("HNA".equals(serviceName)) {
			this.publication = Publication.HNA;
		} else if ("Indice".equals(serviceName)) {
			this.publication = Publication.INDICE;
		} else if ("Clarin - Ole Smart Edition".equals(serviceName)) {
			this.publication = Publication.CLARIN;
		} else if ("Ole V1".equals(serviceName)) {
			this.publication = Publication.OLE;
		} else if ("Vancouver Sun Digital".equals(serviceName)
				|| "Calgary Herald Digital".equals(serviceName)
				|| "The Gazette Digital".equals(serviceName)
				|| "Leader Post Digital".equals(serviceName)
				|| "Ottawa Citizen Digital".equals(serviceName)
				|| "The Province Digital".equals(serviceName)
				|| "The StarPhoenix Digital".equals(serviceName)
				|| "Windsor Star Digital".equals(serviceName)
				|| "National Post Digital".equals(serviceName)
				|| "Edmonton Journal Digital".equals(serviceName)) {
			publication = Publication.POST_MEDIA;
		} else if ("La Nacion".equals(serviceName)) {
			publication = Publication.LA_NACION;
		} else if ("Brando".equals(serviceName)
				|| "ohlala".equals(serviceName)
				|| "Living".equals(serviceName)
				|| "Lugares".equals(serviceName)
				|| "Rolling Stone Argentina".equals(serviceName)
				|| "holaargentina".equals(serviceName)
				|| "LaNacion V2".equals(serviceName)) {
			publication = Publication.LA_NACION_GROUP;
		} else if ("Diarios y Revistas de Paraguay v2".equals(serviceName)) {
			publication = Publication.DIARIOS_REVISTAS;
		} else if (" Kiosko Perfil".equals(serviceName)) {
			publication = Publication.KIOSKO_PERFIL;
		} else if ("com.pressreader.thetimesuk".equals(GApp.instance.getPackageName())) {
			publication = Publication.TIMES_UK;
		} else {
			publication = Publication.OTHER;
		}

		// the app folder is named after the third package segment, or the last one for shorter packages
		String[] packageValues = PressReaderApplication.instance.getPackageName().split("\\.");

		int packageParam = 2;

		// The index is clamped so short packages do not overflow the array. For
		// "com.pressreader.thetimesuk", split gives three parts and index 2 yields "thetimesuk".
		// For a two-part "a.b", the index drops to 1 and yields "b".
		if (packageParam >= packageValues.length) {
			packageParam = packageValues.length - 1;
		}

		appFolderName = packageValues[packageParam];		
		internalMemoryKey = appFolderName + ".UseInternalMemory";

		// Runs last because it reads DisplayUtils.screenSize as it stands at construction time.
		updateSmartFlowSettings();		

	}


	/**
	 * super.loadConfig runs first, so the inherited settings are ready before the values here are
	 * read. Values read through getConfigBoolean or getConfigString take both a resource id and a
	 * key. Values read with ctx.getString come straight from resources. Boolean.parseBoolean gives
	 * true only for "true" in any case, and false for anything else, including an empty string.
	 */
	@Override
	protected final void loadConfig() {
		super.loadConfig();

		final Context ctx = GApp.instance;

		smartEditionName = getConfigString(ctx, R.string.smart_edition_name, "smart_edition_name");
		host = getConfigString( ctx, R.string.host, "host");
		enableSort = getConfigBoolean( ctx, R.string.enable_sort, "enable_sort");
		showFavorites = getConfigBoolean( ctx, R.string.show_favorites, "show_favorites");
		showCategoriesInStore = getConfigBoolean( ctx, R.string.show_categories_in_store, "show_categories_in_store");
		hideRegister = getConfigBoolean( ctx, R.string.hide_register, "hide_register"); 
		isFreeApp = getConfigBoolean( ctx, R.string.is_free_app, "is_free_app");
		webRegistration = getConfigBoolean(ctx, R.string.web_registration, "web_registration");
		// Checks the FLAG_DEBUGGABLE bit of the installed application's flags, so the value
		// follows the build's manifest rather than a resource.
		debuggable = (0 != (PressReaderApplication.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		trialPromotion = Boolean.parseBoolean(ctx.getString(R.string.trial_promotion));
		bundlesSupport = getConfigBoolean( ctx, R.string.bundles_support, "bundles_support"); 
		purchaseAdviceGotoOrder = Boolean.parseBoolean(ctx.getString(R.string.purchase_advice_goto_order));
		showMyLibraryItemStatuses = Boolean.parseBoolean(ctx.getString(R.string.show_my_library_item_statuses));
		myLibraryShowSortButtons = getConfigBoolean( ctx, R.string.my_library_show_sort_buttons, "my_library_show_sort_buttons");
		localStoreSortButtons = getConfigBoolean( ctx, R.string.local_store_sort_buttons, "local_store_sort_buttons");
		webUpdateSubscriptionUrl = getConfigString(ctx, R.string.web_update_subscription_url, "web_update_subscription_url");
		radioSupport = getConfigBoolean( ctx, R.string.radio_support,  "radio_support");
		showAutodelivery = getConfigBoolean( ctx, R.string.show_autodelivery,  "show_autodelivery");
		try {
			autoCleanupAfter = Integer.parseInt(ctx.getString(R.string.autocleanup_after));
		} catch (NumberFormatException e) {
			// A non-numeric value stores -1, so callers must treat negative values as a case of
			// their own.
			autoCleanupAfter = -1;
		}
		// Spaces are stripped before splitting, so "a, b ,c" becomes [a, b, c]. Arrays.asList
		// returns a fixed-size list, which cannot be added to later.
		sampleIssueCids = Arrays.asList( getConfigString( ctx, R.string.sample_issues_cids,  "sample_issues_cids").replace(" ", "").split( "," ));

				
		expiredRedirect = Boolean.parseBoolean(ctx.getString(R.string.expired_redirect));
		// Hiding registration always forces this off, whatever the resource says.
		enableUpdateSubscription = ( getConfigBoolean( ctx, R.string.enable_update_subscription,  "enable_update_subscription") && !hideRegister);
		
		webTextView = getConfigBoolean( ctx, R.string.web_text_view,  "web_text_view");
		// Unlike autoCleanupAfter, this parse has no catch, so a non-numeric min_article_length
		// throws NumberFormatException out of loadConfig and therefore out of the constructor.
		minArticleLength2 = Integer.valueOf(ctx.getString(R.string.min_article_length));

		janrainEnabled = getConfigBoolean( ctx, R.string.janrain_enabled,  "janrain_enabled");
		gigyaEnabled = getConfigBoolean( ctx, R.string.gigya_enabled,  "gigya_enabled");
		janrainAppId =  getConfigString(ctx, R.string.janrain_app_id, "janrain_app_id");
		janrainTokenUrl = getConfigString(ctx, R.string.janrain_token_url, "janrain_token_url");
		gigyaAppId = getConfigString(ctx, R.string.gigya_app_id, "gigya_app_id");
		loginMethod = getConfigString(ctx, R.string.gigya_login_method, "gigya_login_method");
		gigyaLoginProviders = getConfigString(ctx, R.string.gigya_login_providers, "gigya_login_providers");

		rssSupport = getConfigBoolean( ctx, R.string.rss_support,  "rss_support");
		rssUrl = getConfigString(ctx, R.string.rss_url, "rss_url");
		latestNewsSupport = getConfigBoolean( ctx, R.string.latest_news_support,  "latest_news_support");
		rssCopyright = getConfigString(ctx, R.string.rss_copyright, "rss_copyright");

		amazonIapSupport = getConfigBoolean( ctx, R.string.amazon_iap_support,  "amazon_iap_support");
		latestNewsDetailsLabel = getConfigString(ctx, R.string.latest_news_details_label, "latest_news_details_label");		

		registrationUrl = getConfigString(ctx, R.string.registration_url, "registration_url");
		String regUrl = getConfigString(ctx, R.string.registration_custom_url, "registration_custom_url");

		// A non-blank custom URL replaces the default registration URL; a blank one leaves it in
		// place.
		if (!ParseUtils.isBlank(regUrl)) {
			registrationUrl = regUrl;
		}

		passwordRecoveryUrl = getConfigString(ctx, R.string.password_recovery_url, "password_recovery_url");
		enablePrintSubscriptions = getConfigBoolean( ctx, R.string.enable_print_subscriptions,  "enable_print_subscriptions");
		hideSharing = getConfigBoolean( ctx, R.string.hide_sharing,  "hide_sharing");
		voteEnabled = getConfigBoolean( ctx, R.string.vote_enabled,  "vote_enabled");		
		userIdPackageAppend = Boolean.parseBoolean(ctx.getString(R.string.user_id_package_append));		
		articleViewDateFormat = ctx.getString(R.string.article_view_date_format);
		latestNewsUrl = getConfigString(ctx, R.string.latest_news_url, "latest_news_url");
		smartFlowDefault = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.smart_flow_default));

		commentsEnabled = getConfigBoolean( ctx, R.string.comments_enabled,  "comments_enabled");
		enableOmniture = getConfigBoolean( ctx, R.string.enable_omniture,  "enable_omniture");
		omnitureRsid = getConfigString(ctx, R.string.omniture_rsid, "omniture_rsid");
		omnitureTrackingServer = getConfigString(ctx, R.string.omniture_tracking_server, "omniture_tracking_server");

		smartFlowCustomCss = ctx.getString(R.string.smart_flow_custom_css);

		twitterTag = getConfigString(ctx, R.string.twitter_tag, "twitter_tag");
		feedbackUrl = ctx.getString(R.string.pref_feedback_url);
		sortByDate = Boolean.parseBoolean(ctx.getString(R.string.sort_by_date));		
		applySmartFlowFilter = Boolean.parseBoolean(ctx.getString(R.string.apply_smart_flow_filter));		
		termsOfUseUrl = getConfigString(ctx, R.string.terms_of_use_url, "terms_of_use_url");
		privacyPolicyUrl = getConfigString(ctx, R.string.privacy_policy_url, "privacy_policy_url");
		freeRegistration = Boolean.parseBoolean(ctx.getString(R.string.free_registration));

		String paptt = ctx.getString(R.string.purchase_advice_expiration_period);		
		// The value 14 is passed as the default for when the resource does not parse.
		purchaseAdviceExpirationPeriod = ParseUtils.parseIntOrDefault(paptt, 14);

		privSortCids = getConfigString(ctx, R.string.priv_sort_cids, "priv_sort_cids");
		privSortString = getConfigString(ctx, R.string.priv_sort_string, "priv_sort_string");
		privSortTitles = getConfigString(ctx, R.string.priv_sort_titles, "priv_sort_titles");
		forceDebug = Boolean.parseBoolean(ctx.getString(R.string.force_debug));
		

		bookmarksEnabled2 = getConfigBoolean( ctx, R.string.bookmarks_enabled,  "bookmarks_enabled");
		whatsappSharingEnabled = getConfigBoolean( ctx, R.string.whatsapp_sharing_enabled,  "whatsapp_sharing_enabled");
		freeBannerSupport = getConfigBoolean( ctx, R.string.free_banner_support,  "free_banner_support");
		newBannerSupport = getConfigBoolean( ctx, R.string.new_banner_support,  "new_banner_support");

		disableFacebookSharing = getConfigBoolean( ctx, R.string.disable_facebook_sharing,  "disable_facebook_sharing");
		disableTwitterSharing = getConfigBoolean( ctx, R.string.disable_twitter_sharing,  "disable_twitter_sharing");
		disableEmailSharing = getConfigBoolean( ctx, R.string.disable_email_sharing,  "disable_email_sharing");
		disableEvernoteSharing = getConfigBoolean( ctx, R.string.disable_evernote_sharing,  "disable_evernote_sharing");
		disableInstapaperSharing = getConfigBoolean( ctx, R.string.disable_instapapper_sharing,  "disable_instapapper_sharing");
		disableOneNoteSharing = getConfigBoolean( ctx, R.string.disable_onenote_sharing,  "disable_onenote_sharing");

		pressPlusEnabled = getConfigBoolean( ctx, R.string.press_plus_enabled,  "press_plus_enabled");
		pressPlusZoneUuid = getConfigString(ctx, R.string.press_plus_zone_uuid, "press_plus_zone_uuid");
		enableComscore = getConfigBoolean( ctx, R.string.enable_comscore,  "enable_comscore");
		comscoreCustomerC2 = getConfigString(ctx, R.string.comscore_customerc2, "comscore_customerc2");
		comscorePublisherSecret = getConfigString(ctx, R.string.comscore_publisher_secret, "comscore_publisher_secret");
		comscoreNsSite = getConfigString(ctx, R.string.comscore_ns_site, "comscore_ns_site");

		logoBackgroundColor = getConfigString(ctx, R.string.logo_background_color, "logo_background_color");


		showOnlineView = getConfigBoolean( ctx, R.string.show_online_view,  "show_online_view");
		onlineButtonName = getConfigString(ctx, R.string.online_button_name, "online_button_name");
		onlineUrl = getConfigString(ctx, R.string.online_url, "online_url");

		onlineWidth =  getConfigInt(ctx, R.string.online_width, "online_width");
		onlineHeight = getConfigInt(ctx, R.string.online_hight, "online_hight");

		if (!ParseUtils.isBlank(onlineUrl) && !onlineUrl.startsWith("http")) {
			onlineUrl = "http://"+onlineUrl;
		}

		pianoEnabled = getConfigBoolean( ctx, R.string.piano_enabled,  "piano_enabled");
		// The OR means piano can only switch social sign-in on. It never clears a value the base
		// configuration already set.
		enableSocialSignin = enableSocialSignin || pianoEnabled;
		stretchSplashScreen = getConfigBoolean( ctx, R.string.stretch_splash_screen,  "stretch_splash_screen");
		allowPaymentConfirmation = getConfigBoolean( ctx, R.string.allow_payment_confirmation,  "allow_payment_confirmation");
		skipEndOfTrialDialog = getConfigBoolean( ctx, R.string.skip_end_of_trial_dialog,  "skip_end_of_trial_dialog");
		inAppPasswordRecovery = getConfigBoolean( ctx, R.string.in_app_password_recovery,  "in_app_password_recovery");
	}


	@Override
	public boolean isOfflineMode() {
		// Rereads the resource on each call instead of caching it, and lowercases it, so "TRUE"
		// and "True" also count as offline.
		return "true".equals(PressReaderApplication.instance.getString(R.string.offline_mode).toLowerCase());
	}

	@Override
	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}


	@Override
	public void updateSmartFlowSettings() {
		smartFlowEnabled2 = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.smart_flow_enabled)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DisplayUtils.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		smartSearchEnabled2 = Boolean.parseBoolean(PressReaderApplication.instance.getString(R.string.smart_search_enabled)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DisplayUtils.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public boolean isSmartEdition() {
		return true;
	}

	@Override
	public boolean isSampleIssue(String issue) {
		// The lookup is an exact, case-sensitive match against the parsed cid list. The null guard
		// covers a list that was never assigned.
		return ( sampleIssueCids != null && sampleIssueCids.contains(issue) );
	}

	@Override
	public boolean isRegistrationDisabled() {		
		// Registration counts as disabled if it is hidden by resource or if PressPlus is enabled.
		return hideRegister || pressPlusEnabled;
	}

	@Override
	public boolean isSmartFlowEnabled() {
		return smartFlowEnabled2;
	}

	@Override
	public boolean isRadioSupported() {
		return radioSupport;
	}

	@Override
	public boolean isVoteEnabled() {
		return voteEnabled;
	}

	@Override
	public String getAppFolderName() {
		return appFolderName;
	}

	public boolean isPluginLoginMethod() {
		// Exact, case-sensitive comparison with "plugin", using the value loaded from
		// gigya_login_method.
		return loginMethod.equals("plugin");
	}

	@Override
	public boolean isUserIdPackageAppend() {
		return userIdPackageAppend;
	}

	public boolean isSocialLoginEnabled() {
		// Either provider being enabled is enough; this does not consult enableSocialSignin.
		return janrainEnabled || gigyaEnabled;
	}

	@Override
	public boolean isFreeApp() {
		return isFreeApp;
	}

	@Override
	public boolean isSharingHidden() {
		return hideSharing;
	}

	@Override
	public boolean isFacebookSharingDisabled() {
		return disableFacebookSharing;
	}

	@Override
	public boolean isTwitterSharingDisabled() {
		return disableTwitterSharing;
	}

	@Override
	public boolean isEmailSharingDisabled() {
		return disableEmailSharing;
	}

	@Override
	public boolean isEvernoteSharingDisabled() {
		return disableEvernoteSharing;
	}

	@Override
	public boolean isInstapaperSharingDisabled() {
		return disableInstapaperSharing;
	}

	@Override
	public boolean isOneNoteSharingDisabled() {
		return disableOneNoteSharing;
	}

	@Override
	public boolean isSmartSearchEnabled() {
		return smartSearchEnabled2;
	}

	@Override
	public boolean isPaymentEnabled() {
		// A free app never takes payments, even when the base configuration allows them.
		return super.isPaymentEnabled() && !isFreeApp;
	}

	@Override
	public boolean isPrintSubscriptionsEnabled() {
		return enablePrintSubscriptions;
	}

	@Override
	public boolean isBookmarksEnabled() {
		// Hiding sharing also hides bookmarks, regardless of the bookmarks_enabled setting.
		return bookmarksEnabled2 && !hideSharing;
	}

	@Override
	public boolean isFreeBannerSupported() {
		return freeBannerSupport;
	}

	@Override
	public boolean isNewBannerSupported() {
		return newBannerSupport;
	}

	@Override
	public String getSmartEditionName() {
		return smartEditionName;
	}
}
