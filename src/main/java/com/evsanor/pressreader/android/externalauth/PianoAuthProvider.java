package com.evsanor.pressreader.android.externalauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.sharing.ShareCallbacks;

import java.util.UUID;

public final class PianoAuthProvider implements AuthProvider {
	final String requestPath = "externalauth/requestauthorization";
	final String formatString = "&provider=%s&key=%s&authtype=%s";
	final String providerName = "piano";
	final String authType = "signup";
	/**
	 * Its scheme, prauth, is what onActivityResult looks for in the returned data.
	 */
	final String returnUrlParam = "&returnUrl=prauth://";

	String authUrl;
	/**
	 * Made once in the constructor, so every signUp on the same instance reuses the same key.
	 */
	String requestKey;

	android.support.customtabs.CustomTabsClient customTabsClient;
	private android.support.customtabs.CustomTabsServiceConnection connection;
	android.support.customtabs.CustomTabsSession customTabsSession;

	/**
	 * Set when warmup or prefetch is requested before the client connects; the connection callback
	 * replays whichever is pending.
	 */
	boolean pendingClientCall = false;
	boolean pendingLaunch = false;

	private ShareCallbacks.AuthWebCallback callback;

	public PianoAuthProvider(Activity activity, final AuthCallback authCallback) {
		// Failure and cancel both map to onFailure. Success reports requestKey, not anything taken
		// from the returned URI.
		callback = new ShareCallbacks.AuthWebCallback() {
			@Override
			public void onSuccess() {
				authCallback.onSuccess(requestKey);
			}

			@Override
			public void onFailure() {
				authCallback.onFailure();
			}

			@Override
			public void onCancel() {
				authCallback.onFailure();
			}
		};

		// A new instance always has a null client at this point, so binding always runs.
		if (customTabsClient == null) {

			connection = new android.support.customtabs.CustomTabsServiceConnection() {
				@Override
				public final void onCustomTabsServiceConnected(ComponentName componentName, android.support.customtabs.CustomTabsClient client) {
					customTabsClient = client;
					if (pendingClientCall) {
						launchCustomTab();
					}
					if (pendingLaunch)
						launchCustomTabSession();
				}

				@Override
				public final void onServiceDisconnected(ComponentName componentName) {
					customTabsClient = null;
				}
			};

			// bind to Chrome's custom tabs service
			Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
			if (!TextUtils.isEmpty("com.android.chrome")) {
				intent.setPackage("com.android.chrome");
			}
			// 33 = BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY
			boolean ok = activity.bindService(intent, connection, 33);
			// If binding fails, no client will ever arrive, and any deferred warmup or prefetch
			// stays pending.
			if (!ok)
				connection = null;
		}

		requestKey = UUID.randomUUID().toString();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Uri piUri = data.getData();
		// Any URI with the prauth scheme counts as success; other data, or a missing URI, is
		// ignored without calling the callback.
		if (piUri != null && "prauth".equals(piUri.getScheme())) {
			callback.onSuccess();
		}
	}

	/**
	 * Warms up the browser when connected; otherwise marks the call pending for the connection
	 * callback.
	 */
	public final void launchCustomTab() {
		if (customTabsClient != null) {
			pendingClientCall = false;
			customTabsClient.warmup(0L);
		} else {
			pendingClientCall = true;
		}
	}

	/**
	 * Creates the session once and asks it to prefetch authUrl, so signUp must have set authUrl
	 * first. When not connected, the launch is marked pending.
	 */
	private void launchCustomTabSession() {
		if (customTabsClient == null) {
			customTabsSession = null;
		} else if (customTabsSession == null) {
			customTabsSession = customTabsClient.newSession(new android.support.customtabs.CustomTabsCallback());
		}
		android.support.customtabs.CustomTabsSession session = customTabsSession;
		if (customTabsClient != null) {
			pendingLaunch = false;
			session.mayLaunchUrl(Uri.parse(authUrl), null, null);
		} else {
			pendingLaunch = true;
		}
	}

	@Override
	public void signUp(Activity activity, Service service, AuthCallback callback) {
		authUrl = OnlineResource.onlineView.getUrlWithToken(service, WebServiceApi.getAuthToken(service), requestPath);
		authUrl += String.format(formatString, providerName, requestKey, authType);
		authUrl += returnUrlParam + PressReaderApplication.instance.appInfo.returnHost;

		android.support.customtabs.CustomTabsIntent tabs = new android.support.customtabs.CustomTabsIntent.Builder().build();
		Uri uri = Uri.parse(authUrl);
		tabs.intent.setData(uri);
		// The page opens in a Custom Tab built with default options. The outcome comes back only
		// through onActivityResult.
		android.support.v4.content.ContextCompat.startActivity(activity, tabs.intent, tabs.startAnimationBundle);
	}

	@Override
	public void share(Activity activity, Service service, AuthCallback callback) { }

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public String getIconUrl() {
		return null;
	}
}
