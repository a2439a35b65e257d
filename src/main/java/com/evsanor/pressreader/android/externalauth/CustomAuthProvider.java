/*
 * Wraps a provider listed by the server that has no native SDK behind it. Both sign-up and share
 * open an in-app web dialog on the server's external-auth authorization page. A fresh random key
 * is placed in that page's URL. When the dialog reports success, the same key is handed to the
 * callback as the activation key. Failure and cancel from the dialog both become onFailure.
 */
package com.evsanor.pressreader.android.externalauth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.sharing.AuthWebDialog;
import com.evsanor.pressreader.android.core.sharing.ShareCallbacks;

import java.util.UUID;

public final class CustomAuthProvider implements AuthProvider {
    private String providerId;
    private String displayName;
    private String iconUrl;

    public CustomAuthProvider(String providerId, String displayName, String iconUrl) {
        this.providerId = providerId;
        this.displayName = displayName;
        this.iconUrl = iconUrl;
    }

    @Override
    public final String getId() {
        return providerId;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final String getIconUrl() {
        return iconUrl;
    }

    @Override
    public final void signUp(Activity activity, Service service, final AuthCallback callback) {
        startAuth(activity, service, callback, SocialAuthManager.AuthType.signup);
    }

    /**
     * Does nothing, because this provider's results come back through the web dialog callbacks and
     * not through activity results.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public final void share(Activity activity, Service service, final AuthCallback callback) {
        startAuth(activity, service, callback, SocialAuthManager.AuthType.sharing);
    }

    private void startAuth(Activity activity, Service service, final AuthCallback callback, SocialAuthManager.AuthType authType) {
        // A new key is made for every call, so each dialog session matches its own authorization.
        // The success callback returns this value, not anything read from the page.
        final String requestKey = UUID.randomUUID().toString();
        String url = OnlineResource.onlineView.getUrlWithToken(service, WebServiceApi.getAuthToken(service), "externalauth/requestauthorization");
        // A configured label replaces the id as the provider parameter. An id with no label entry
        // is sent unchanged.
        String providerName = PressReaderApplication.instance.getSettingsHelper().providerLabels.get(providerId);
        if (providerName == null) {
            providerName = providerId;
        }
        // The enum prints its constant name, so authtype reads signup or sharing.
        url += String.format("&provider=%s&key=%s&authtype=%s", providerName, requestKey, authType);
        final AuthWebDialog authWebDialog = new AuthWebDialog(activity, url, new ShareCallbacks.AuthWebCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(requestKey);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onCancel() {
                callback.onFailure();
            }
        });
        final Activity finalActivity = activity;
        // Cancelling the dialog also finishes the activity that opened it.
        authWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finalActivity.finish();
            }
        });
        // The client is created as an inner class of this dialog instance and is assigned before
        // show().
        authWebDialog.webViewClient = authWebDialog.new AuthWebViewClient();
        authWebDialog.show();
    }
}
