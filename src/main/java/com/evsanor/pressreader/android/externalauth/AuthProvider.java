/*
 * Defines the contract for an external sign-in provider: identity and display data for listing it,
 * plus sign-up and share flows that end in one AuthCallback call carrying an activation key or a
 * failure.
 */
package com.evsanor.pressreader.android.externalauth;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.core.Service;

public interface AuthProvider {

    interface AuthCallback {
        void onSuccess(String activationKey);
        void onFailure();
    }

    String getId();

    String getDisplayName();

    String getIconUrl();

    void signUp(Activity activity, Service service, AuthCallback callback);

    void share(Activity activity, Service service, AuthCallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
