/*
 * Signs in with Google Sign-In through a GoogleApiClient, then posts the account profile to the
 * server's ExternalAuth/AuthPerson endpoint. AuthorizeTokenSubscriber reports the returned
 * authKey. signUp stores the activity (weakly), the service and the callback in fields that later
 * callbacks read, so one instance serves one flow at a time; authInProgress blocks overlapping
 * starts. It tries silent sign-in first. If that is not done at once, it shows a progress dialog
 * and launches the interactive sign-in activity, whose result must be forwarded to
 * onActivityResult. Share runs exactly the sign-up flow.
 */
package com.evsanor.pressreader.android.externalauth;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PermissionHelper;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

import java.lang.ref.WeakReference;

import rx.Observable;

public final class GoogleAuthProvider implements AuthProvider {
    /**
     * One request code serves both the sign-in activity and connection-error resolution, so
     * onActivityResult treats both results alike.
     */
    private final static int RC_SIGN_IN = 3215;
    /**
     * Request code for the GET_ACCOUNTS permission prompt.
     */
    private final static int AUTH_REQUEST = 124;

    /**
     * Kept weak so this provider never holds a gone activity; read it only through getActivity.
     */
    private WeakReference<Activity> activityRef;
    com.google.android.gms.common.api.GoogleApiClient apiClient;
    private Service service;
    private AuthCallback callback;
    private ProgressDialog progressDialog;

    boolean authInProgress;
    boolean resolvingError;
    private boolean linkToCurrentAccount;

    @Override
    public final void signUp(final Activity activity, final Service service, AuthCallback callback) {
        activityRef = new WeakReference<>(activity);
        this.service = service;
        this.callback = callback;

        // Without the permission the flow only asks for it and stops. Sign-up proceeds only on a
        // later call made once the permission is held.
        if (!PermissionHelper.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            Activity a = getActivity();
            if (a != null) {
                a.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, AUTH_REQUEST);
            }

            return;
        }

        // A call made while a flow is running is ignored, but only after the fields above have
        // been updated.
        if (authInProgress) {
            return;
        }

        // A client left from an earlier attempt is disconnected before a new one replaces it; any
        // error from that is ignored.
        if (apiClient != null) {
            try {
                apiClient.disconnect();
            } catch (Throwable ignored) {
            }
        }

        authInProgress = true;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(activity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addOnConnectionFailedListener(new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public final void onConnectionFailed(ConnectionResult result) {
                if (getActivity() == null) {
                    resetState();
                    return;
                }

                // resolvingError lets only one resolution run at a time. It is set before
                // launching and cleared when the result returns or the launch fails. A failed
                // intent send reconnects instead. With no resolution, the error message is shown
                // and the flow ends.
                if (!resolvingError && result.hasResolution()) {
                    try {
                        resolvingError = true;
                        activity.startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        resolvingError = false;
                        apiClient.connect();
                    } catch (Throwable e) {
                        resolvingError = false;
                        e.printStackTrace();
                    }
                } else {
                    showToast(result.getErrorMessage());
                    authInProgress = false;
                }
            }
        }).build();

        // silentSignIn may finish at once, and then the result is handled here. Otherwise it
        // arrives later through the callback, while the interactive sign-in is also started.
        final com.google.android.gms.common.api.OptionalPendingResult<com.google.android.gms.auth.api.signin.GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            handleSignInResult(opr.get());
        } else {
            opr.setResultCallback(new ResultCallback() {
                @Override
                public final void onResult(Result googleSignInResult) {
                    handleSignInResult((com.google.android.gms.auth.api.signin.GoogleSignInResult) googleSignInResult);
                }
            });

            // Only one progress dialog exists at a time; onActivityResult dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(PressReaderApplication.instance.getResources().getString(R.string.dlg_processing));
                progressDialog.show();
            }

            activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), RC_SIGN_IN);
        }
    }

    /**
     * Drops the activity, disconnects the client and clears both flags, so a later signUp starts
     * fresh once the activity is gone.
     */
    final void resetState() {
        activityRef = null;
        if (apiClient != null) {
            try {
                apiClient.disconnect();
            } catch (Throwable ignored) {
            }
        }
        authInProgress = false;
        resolvingError = false;
    }

    final void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        // If the activity is finishing or was collected, state is reset and the result is dropped
        // without telling the callback.
        if (getActivity() == null) {
            resetState();
            return;
        }

        // Cleared before the server call, so a new signUp may start while that request is still
        // pending.
        authInProgress = false;
        if (result.getStatus().isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            JsonObject jsonObject = new JsonObject();
            String provider = PressReaderApplication.instance.getSettingsHelper().providerLabels.get("google");
            if (provider == null) {
                provider = "google";
            }

            jsonObject.addProperty("Provider", provider);
            // AuthType is always signup here, even when the flow was entered through share.
            jsonObject.addProperty("AuthType", SocialAuthManager.AuthType.signup.name());
            jsonObject.addProperty("Id", account.getId());
            jsonObject.addProperty("Email", account.getEmail());
            jsonObject.addProperty("FirstName", account.getGivenName());
            jsonObject.addProperty("LastName", account.getFamilyName());
            jsonObject.addProperty("DisplayName", account.getDisplayName());
            if (account.getPhotoUrl() != null) {
                jsonObject.addProperty("ProfileImageUrl", account.getPhotoUrl().toString());
            }

            if (linkToCurrentAccount) {
                jsonObject.addProperty("linkToCurrentAccount", true);
            }
            // Dropping the client makes onActivityResult ignore later sign-in results until the
            // next signUp.
            apiClient = null;
            JsonWebRequest request = new JsonWebRequest("ExternalAuth/AuthPerson");
            request.jsonBody = jsonObject;
            // The reply is observed on the main thread, so the callback runs on the UI thread.
            Observable observable = request.fetchAsync(service).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            observable.subscribe(new AuthorizeTokenSubscriber(callback));
        } else {
            // A failed sign-in only shows the status message; the callback is not told.
            showToast(result.getStatus().getStatusMessage());
        }
    }

    final void showToast(String message) {
        Activity activity = getActivity();
        // The toast is skipped when the activity is gone or finishing, or when the message is null
        // or empty.
        if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void share(Activity activity, Service service, AuthCallback callback) {
        signUp(activity, service, callback);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored. So are results arriving with no client,
        // meaning no flow was started or sign-in already succeeded.
        if (requestCode == RC_SIGN_IN) {
            if (apiClient != null) {
                // The dialog is dismissed only while the activity is alive. Otherwise it stays
                // referenced, and the null check in signUp will not create a new one.
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                resolvingError = false;
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
        }
    }

    final Activity getActivity() {
        Activity a = activityRef != null
            ? activityRef.get()
            : null;

        // A finishing activity counts as gone. The reference is cleared, so every later call also
        // sees null.
        if (a != null && a.isFinishing()) {
            activityRef = null;
            a = null;
        }

        return a;
    }

    @Override
    public final String getId() {
        return "google";
    }

    @Override
    public final String getDisplayName() {
        return "Google";
    }

    @Override
    public final String getIconUrl() {
        return null;
    }
}
