package com.evsanor.pressreader.android.externalauth;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PermissionHelper;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;

import java.lang.ref.WeakReference;

import rx.b_2;

public final class GoogleAuthProvider implements AuthProvider {
    private final static int RC_SIGN_IN = 3215;
    private final static int AUTH_REQUEST = 124;

    private WeakReference<Activity> activityRef;
    com.google.android.gms.common.api.d apiClient;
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

        if (!PermissionHelper.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            Activity a = getActivity();
            if (a != null) {
                a.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, AUTH_REQUEST);
            }

            return;
        }

        if (authInProgress) {
            return;
        }

        if (apiClient != null) {
            try {
                apiClient.g();
            } catch (Throwable ignored) {
            }
        }

        authInProgress = true;
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.f).b().c();
        apiClient = new com.google.android.gms.common.api.d.a_2(activity).a(com.google.android.gms.auth.api.a_2.e, gso).a(new com.google.android.gms.common.api.d.c() {
            @Override
            public final void a(ConnectionResult result) {
                if (getActivity() == null) {
                    resetState();
                    return;
                }

                if (!resolvingError && result.a()) {
                    try {
                        resolvingError = true;
                        activity.startIntentSenderForResult(result.c.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        resolvingError = false;
                        apiClient.e();
                    } catch (Throwable e) {
                        resolvingError = false;
                        e.printStackTrace();
                    }
                } else {
                    showToast(result.d);
                    authInProgress = false;
                }
            }
        }).a();

        final com.google.android.gms.common.api.e<com.google.android.gms.auth.api.signin.e> opr = com.google.android.gms.auth.api.a_2.h.b(apiClient);
        if (opr.a()) {
            handleSignInResult(opr.b());
        } else {
            opr.a(new j() {
                @Override
                public final void a(i googleSignInResult) {
                    handleSignInResult((com.google.android.gms.auth.api.signin.e) googleSignInResult);
                }
            });

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(PressReaderApplication.instance.getResources().getString(R.string.dlg_processing));
                progressDialog.show();
            }

            activity.startActivityForResult(com.google.android.gms.auth.api.a_2.h.a(apiClient), RC_SIGN_IN);
        }
    }

    final void resetState() {
        activityRef = null;
        if (apiClient != null) {
            try {
                apiClient.g();
            } catch (Throwable ignored) {
            }
        }
        authInProgress = false;
        resolvingError = false;
    }

    final void handleSignInResult(com.google.android.gms.auth.api.signin.e result) {
        if (getActivity() == null) {
            resetState();
            return;
        }

        authInProgress = false;
        if (result.a.b()) {
            GoogleSignInAccount account = result.b;
            JsonObject jsonObject = new JsonObject();
            String provider = PressReaderApplication.instance.getSettingsHelper().providerIds.get("google");
            if (provider == null) {
                provider = "google";
            }

            jsonObject.addProperty("Provider", provider);
            jsonObject.addProperty("AuthType", SocialAuthManager.AuthType.signup.name());
            jsonObject.addProperty("Id", account.b);
            jsonObject.addProperty("Email", account.c);
            jsonObject.addProperty("FirstName", account.i);
            jsonObject.addProperty("LastName", account.j);
            jsonObject.addProperty("DisplayName", account.d);
            if (account.e_3 != null) {
                jsonObject.addProperty("ProfileImageUrl", account.e_3.toString());
            }

            if (linkToCurrentAccount) {
                jsonObject.addProperty("linkToCurrentAccount", true);
            }
            apiClient = null;
            JsonWebRequest request = new JsonWebRequest("ExternalAuth/AuthPerson");
            request.jsonBody = jsonObject;
            b_2 observable = request.fetchAsync(service).a(rx.a.b.a_2.a());
            b_2.a(new AuthorizeTokenSubscriber(callback), observable);
        } else {
            showToast(result.a.h);
        }
    }

    final void showToast(String message) {
        Activity activity = getActivity();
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
        if (requestCode == RC_SIGN_IN) {
            if (apiClient != null) {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                resolvingError = false;
                com.google.android.gms.auth.api.signin.e result = com.google.android.gms.auth.api.a_2.h.a(data);
                handleSignInResult(result);
            }
        }
    }

    final Activity getActivity() {
        Activity a = activityRef != null
            ? activityRef.get()
            : null;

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
