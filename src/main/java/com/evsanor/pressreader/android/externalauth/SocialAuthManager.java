/*
 * Builds the set of sign-in providers and routes activity results to them. When the app config
 * lists native providers, only those ids are created, in list order, and each is paired with the
 * label at the same index. Google is created only if Google Play services are available. Otherwise
 * both native providers are registered, and the server's social network list is loaded on a
 * background queue. Known ids from that list are enabled; unknown ones are wrapped in
 * CustomAuthProvider. authorizeToken is the shared step native providers use to trade a provider
 * token for an activation key.
 */
package com.evsanor.pressreader.android.externalauth;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

public final class SocialAuthManager {
	public enum AuthType { signup, sharing }

	/**
	 * Holds only providers added through registerProvider, which are the native ones.
	 */
	Map<String, AuthProvider> providersById = new HashMap<>(3);
	/**
	 * Providers to show, kept in insertion order. The background task may still be adding to it
	 * after the constructor returns.
	 */
	Map<String, AuthProvider> enabledProviders = new LinkedHashMap<>(3);
	/**
	 * Lookup set for getProvider and for forwarding activity results: native providers plus
	 * server-defined custom ones.
	 */
	Map<String, AuthProvider> availableProviders = new LinkedHashMap<>(3);
    Map<String, String> providerLabels = new LinkedHashMap<>();

	public SocialAuthManager() {
        List<String> providerIds = PressReaderApplication.instance.getAppConfig().nativeSocialProviders;
        List<String> providerLabelList = PressReaderApplication.instance.getAppConfig().nativeSocialSignIn;
        if (!providerIds.isEmpty()) {
            int index = 0;
            for(String providerId: providerIds) {
                String name;
                // Labels pair with ids by position. For example, ids [facebook, google] with
                // labels [A] give facebook the label A and google none.
                if (index < providerLabelList.size()) {
                    name = providerLabelList.get(index);
                }
                else {
                    name = null;
                }
                AuthProvider authProvider = null;
                // Ids other than facebook and google create nothing, and google is skipped without
                // Play services. The index still advances, so labels stay aligned with ids.
                switch (providerId) {
                    case "facebook":
                        authProvider = new FacebookAuthProvider();
                        break;
                    case "google":
                        // 0 means Google Play services are available
                        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApplication.instance) == 0) {
                            authProvider = new GoogleAuthProvider();
                        }
                }

                if (authProvider != null) {
                    registerProvider(authProvider);
                    enabledProviders.put(authProvider.getId(), authProvider);
                    if (name != null) {
                        providerLabels.put(authProvider.getId(), name);
                    }
                }

                index++;
            }
            // With a configured list, the server list is never fetched, and only the configured
            // providers are enabled.
            return;
        }

		registerProvider(new FacebookAuthProvider());
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApplication.instance) == 0) {
			registerProvider(new GoogleAuthProvider());
		}

		// The task calls the default service synchronously on the common queue, and fills the maps
		// after the constructor has returned.
		PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Load social networks") {
			@Override
			public final void run() {
				JsonWebRequest request = new JsonWebRequest("ExternalAuth/GetSocialNetworks");
				JsonElement element = request.executeSync(ServiceRegistry.getDefault());
				if (null != element) {
					element = element.getAsJsonObject().get("Networks");
					if (element.isJsonArray()) {
						for (JsonElement jsonElement : element.getAsJsonArray()) {
							JsonObject network = jsonElement.getAsJsonObject();
							String id = network.get("Id").getAsString();
							// A native provider missing from the server list stays registered and
							// available but is never enabled.
							if (providersById.containsKey(id)) {
								enabledProviders.put(id, providersById.get(id));
							} else {
								String displayName = network.get("DisplayName").getAsString();
								String iconUrl = network.get("IconUrl").getAsString();
								CustomAuthProvider provider = new CustomAuthProvider(id, displayName, iconUrl);
								enabledProviders.put(id, provider);
								availableProviders.put(id, provider);
							}
						}
					}
				}
			}
		});
	}

	private void registerProvider(AuthProvider provider) {
		providersById.put(provider.getId(), provider);
		availableProviders.put(provider.getId(), provider);
	}

	/**
	 * Returns the map's live values view of the native providers.
	 */
	public final Collection<AuthProvider> getProviders() {
		return providersById.values();
	}

	public final Collection<AuthProvider> getEnabledProviders() {
		return enabledProviders.values();
	}

	public final AuthProvider getProvider(String id) {
		return availableProviders.get(id);
	}

	/**
	 * Every available provider receives every result and filters it by its own request code or
	 * data.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (AuthProvider provider : availableProviders.values()) {
			provider.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Sends provider, token and authType to ExternalAuth/AuthorizeToken. AuthorizeTokenSubscriber
	 * reads the reply on the main thread and calls the callback.
	 */
	protected static void authorizeToken(Service service, String provider, String token, AuthType authType, final AuthProvider.AuthCallback callback) {
		JsonObject json = new JsonObject();
		json.addProperty("provider", provider);
		json.addProperty("token", token);
		json.addProperty("authType", authType.name());
		JsonWebRequest request = new JsonWebRequest("ExternalAuth/AuthorizeToken");
		request.jsonBody = json;

		Observable observable = request.fetchAsync(service).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
		observable.subscribe(new AuthorizeTokenSubscriber(callback));
	}
}
