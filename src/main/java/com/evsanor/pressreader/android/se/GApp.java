package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DeviceRegistrar;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.se.account.ServiceRegistrar;
import com.evsanor.pressreader.android.se.account.SubscriptionPrompt;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.se.login.ApiConfig;
import com.evsanor.pressreader.android.se.feed.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class GApp extends PressReaderApplication {

	private ApiConfig menuItem;	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A stored 0 forces the auto-cleanup setting to be rewritten below; 0 is also what an
		// absent key reads as.
		int version = getSettings().getDefaultPrefs().getInt("auto_cleanup", 0);
		
		AppConfig config = (AppConfig) getAppConfig();
		String apk = BuildInfo.VERSION_NAME;
		int autoCleanupAfter = config.autoCleanupAfter;
		// The setting is reset to the config's autoCleanupAfter on first run and whenever the APK
		// version name differs from the last saved one. Otherwise the stored value is left as it
		// is.
		if (version == 0 || !apk.equals(getSettings().getAutoCleanupVersion())) {
			getSettings().setAutoCleanup(autoCleanupAfter);
			getSettings().setAutoCleanupVersion(apk);
		}

		if (config.pressPlusEnabled) {
			menuItem = new ApiConfig();
		}
		if(config.enableComscore){
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();

			Context context = this.getApplicationContext();

			boolean isDebug = config.debuggable;
			//init comscore
			AppConfig app = (AppConfig) PressReaderApplication.instance.getAppConfig();

			Service service = ServiceRegistry.getDefault();
			// Counts as logged in only when a default service exists and isSecondType() returns
			// false.
			boolean loggedIn = service != null && !service.isSecondType();

			Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20501);

			tracker.labels.put("ns_site", app.comscoreNsSite);
			tracker.labels.put(PressReaderApplication.instance.getString(R.string.enviroment), isDebug ? "development" : "production");
			tracker.labels.put(PressReaderApplication.instance.getString(R.string.login_status), loggedIn ? "authenticated" : "unauthenticated");
			// Logged-in users are labelled by account name, others by the device id with an X
			// prefix.
			String user = loggedIn ? service.accountName : "X" + PressReaderApplication.instance.appInfo.deviceId;
			// Only the account name is capped: a 70-character name keeps its first 64 characters
			// before encoding. The device-id form is neither cut nor encoded.
			if (loggedIn && user.length() > 64) {
				user = user.substring(0, 64);
			}
			tracker.labels.put(PressReaderApplication.instance.getString(R.string.userid), loggedIn ? StringUtils.encode(user) : user);
			tracker.labels.put("name", "Application launch");

			// The tracker's labels map is given as persistent labels, so comScore attaches these
			// values to what this publisher client sends.
			PublisherConfiguration p = new PublisherConfiguration.Builder()
					.publisherId(app.comscoreCustomerC2)
					.persistentLabels(tracker.labels).build();

			Analytics.getConfiguration().addClient(p);
			Analytics.start(context);

			// Set only after Analytics.start, so the tracker stays disabled when comScore is off
			// in the config.
			tracker.enabled = true;
		}

		// To use notifications on Android Oreo and higher, notification channel should be created
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when it is absent, with low importance and the localized
			// general name.
			if (notificationManager != null && notificationManager.getNotificationChannel("com.evsanor.pressreader.android.channel") == null) {
				CharSequence channelName = getString(R.string.general);
				NotificationChannel notificationChannel =
						new NotificationChannel("com.evsanor.pressreader.android.channel", channelName, NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}
	
	@Override
	public final com.evsanor.pressreader.android.core.config.AppConfig createAppConfig() {
		return new AppConfig();
	}
	
	@Override
	public final String buildCopyright(String domain, String revision) {
		
		AppConfig config = (AppConfig) instance.getAppConfig();
		String copyright = String.format(config.rssCopyright, Calendar.getInstance().get(Calendar.YEAR));
		return "<br><br><br>" + copyright;
	}
	
	@Override
	public final void onLibraryItemChanged(final MyLibraryItem libraryItem) {
		// Sends one hidden download-completed event per call; the anonymous HashMap subclass fills
		// itself in its initializer. The issue type is free when the item is highlighted,
		// otherwise payable. The download date and time come from the device clock at call time.
		AnalyticsTracker.getInstance().trackHiddenEvent(new HashMap<String, String>() {
			{
				put("name", "download");
				put(getString(R.string.cid), libraryItem.getYear());
				put(getString(R.string.issuedate), libraryItem.formatDate("yyyy-MM-dd"));
				put(getString(R.string.titleid), libraryItem.getTitle());
				put(getString(R.string.issue_type), libraryItem.highlighted ? "free" : "payable");
				put(getString(R.string.downloaddate), new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
				put(getString(R.string.downloadtime), new SimpleDateFormat("HH:mm:SS").format(System.currentTimeMillis()));
				put(getString(R.string.download_step), "completed");
			}
		});
	}

	@Override
	public final OrderHelper createReader(final Activity activity, OrderHelper.OrderContext orderContext) {
		// Both createReader overloads return a SubscriptionPrompt, with or without an order
		// context.
		return new SubscriptionPrompt(activity, orderContext);
	}
	
	@Override
	public final OrderHelper createReader(final Activity activity) {
		return new SubscriptionPrompt(activity);
	}
	@Override
	public final AppPreferences createSettings() {
		return new UrlFilter();
	}

	@Override
	public final IntentFactory createSharedState() {
		return new com.evsanor.pressreader.android.se.IntentFactory();
	}
	
	@Override
	public final DeviceRegistrar createDownloadManager() {
		return new ServiceRegistrar();
	}
}
