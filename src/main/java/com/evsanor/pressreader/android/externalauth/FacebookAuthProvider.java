/*
 * Signs in through the Facebook SDK's LoginManager, then trades the resulting access token with
 * the server through SocialAuthManager.authorizeToken, which delivers the activation key. Each
 * signUp or share call initializes the SDK again, creates a new CallbackManager and registers a
 * new login callback. The host must forward onActivityResult here so that manager can finish the
 * login. Sign-up asks for email read permission; sharing asks for publish permission. On certain
 * login errors the session is logged out and the same flow starts again.
 */
package com.evsanor.pressreader.android.externalauth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.List;

public final class FacebookAuthProvider implements AuthProvider {

	/**
	 * Holds the manager from the latest signUp or share call. It is null until one of them runs,
	 * and until then activity results are ignored.
	 */
	private CallbackManager callbackManager;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final String getId() {
		return "facebook";
	}

	@Override
	public final String getDisplayName() {
		return "Facebook";
	}

	@Override
	public final String getIconUrl() {
		return null;
	}

	@Override
	public final void signUp(final Activity activity, final Service service, final AuthCallback callback) {
		FacebookSdk.sdkInitialize(activity);
		FacebookSdk.setIsDebugEnabled(PressReaderApplication.instance.getSettings().isDebugMode());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public final void onSuccess(LoginResult loginResult) {
				// The configured label for facebook is sent as the provider name, falling back to
				// the plain id when no label exists.
				String provider = PressReaderApplication.instance.getSettingsHelper().providerLabels.get("facebook");
				if (provider == null) {
					provider = "facebook";
				}
				SocialAuthManager.authorizeToken(service, provider, loginResult.getAccessToken().getToken(), SocialAuthManager.AuthType.signup, callback);
			}

			@Override
			public final void onCancel() {
			}

			@Override
			public final void onError(FacebookException e) {
				// If an authorization error happens while a token is still cached, the session is
				// logged out and sign-up starts again from scratch. With no cached token, the
				// error counts as failure.
				if (e instanceof FacebookAuthorizationException) {
					if (AccessToken.getCurrentAccessToken() != null) {
						LoginManager.getInstance().logOut();
						signUp(activity, service, callback);
						return;
					}
				}
				callback.onFailure();
			}
		});

		List<String> permissionNeeds = new ArrayList<>();
		permissionNeeds.add("email");
		LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
	}

	@Override
	public final void share(final Activity activity, final Service service, final AuthCallback callback) {
		FacebookSdk.sdkInitialize(activity);
		FacebookSdk.setIsDebugEnabled(PressReaderApplication.instance.getSettings().isDebugMode());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public final void onSuccess(LoginResult loginResult) {
				String provider = PressReaderApplication.instance.getSettingsHelper().providerLabels.get("facebook");
				if (provider == null) {
					provider = "facebook";
				}
				SocialAuthManager.authorizeToken(service, provider, loginResult.getAccessToken().getToken(), SocialAuthManager.AuthType.sharing, callback);
			}

			@Override
			public final void onCancel() {
			}

			@Override
			public final void onError(FacebookException ex) {
				try {
					// A message containing "errorCode: 190" leads to logout and a new share
					// attempt. The catch also covers a null message, which falls through to
					// failure.
					if (ex.getMessage().contains("errorCode: 190")) {
						LoginManager.getInstance().logOut();
						share(activity, service, callback);
						return;
					}
				} catch (Exception e) {
				}

				callback.onFailure();
			}
		});

		List<String> permissionNeeds = new ArrayList<>();
		permissionNeeds.add("publish_actions");
		LoginManager.getInstance().logInWithPublishPermissions(activity, permissionNeeds);
	}
}
