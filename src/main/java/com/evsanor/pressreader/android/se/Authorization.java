/*
 * Adds social and external sign-in to the base Authorization activity, choosing one path in
 * onCreate from AppConfig. With Janrain, JREngage is set up on a background task and the social
 * buttons are built afterwards on the UI thread. With Gigya, GSAPI is set up and either shows
 * per-provider buttons or opens a screen set at once. With Piano, a custom tab is launched and its
 * result arrives through onNewIntent. The login listeners post Messages to messageHandler, which
 * runs on the main thread and decides whether to show a dialog, restart at the splash screen or
 * relaunch this activity with an error. Sign-ins that succeed pass through ServiceAuthorizer,
 * whose callbacks call proceedAfterAuthorization or finish.
 */
package com.evsanor.pressreader.android.se;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;
import com.janrain.android.engage.JREngage.DelayedAuthenticationDialog;
import com.janrain.android.utils.LogUtils;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.analytics.FirebaseTracker;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.externalauth.PianoAuthProvider;
import com.evsanor.pressreader.android.externalauth.AuthProvider.AuthCallback;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.se.feed.StringUtils;
import com.evsanor.pressreader.android.se.login.JanrainLoginListener;
import com.evsanor.pressreader.android.se.login.SocialLoginListener;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Authorization extends com.evsanor.pressreader.android.Authorization {

    /**
     * Receives the Message codes posted by JanrainLoginListener and SocialLoginListener. Created
     * with no Looper argument, so it uses the thread that constructs the activity, which is the
     * main thread.
     */
    private Handler messageHandler;
    private com.janrain.android.engage.JREngage engage;
    private PianoAuthProvider pianoLogin;

    /**
     * Handles messages posted by the social login listeners
     */
    public Authorization() {
        messageHandler = new Handler() {
            @Override
            public final void handleMessage(final Message msgJr) {
                // Code 0 shows dialog 1, 1 dismisses the processing dialog, 15 goes to the splash
                // intent and 16 relaunches with an error. Any other code throws.
                switch (msgJr.what) {
                    case 0: {
                        if (!isFinishing()) {
                            // The isFinishing check stops a dialog from being shown on an activity
                            // that is already closing.
                            showDialog(1);
                        }
                        break;
                    }
                    case 1: {
                        dismissProcessingDialog();
                        break;
                    }
                    case 15: {
                        final Intent intent = PressReaderApplication.instance.getSharedState().splashIntent();
                        startActivity(intent);
                        finish();
                        break;
                    }
                    case 16: {
                        // The activity is started from the application context, not an Activity,
                        // which is why FLAG_ACTIVITY_NEW_TASK is needed. CLEAR_TOP and NO_HISTORY
                        // stop the relaunched screen from stacking up.
                        Intent startIntent = new Intent(PressReaderApplication.instance.getApplicationContext(), Authorization.class).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // obj carries a ready error string. Otherwise arg1 must be a string
                        // resource id. onCreate shows the text, or updateTitle's onLoad shows it
                        // as a toast.
                        startIntent.putExtra("JreEngageError", (msgJr.obj != null ? (String) msgJr.obj : getString(msgJr.arg1)));
                        if (((AppConfig) PressReaderApplication.instance.getAppConfig()).gigyaEnabled) {
                            Log.d("GSAPI ", "do logout");
                            // Logging out of GSAPI makes the relaunched screen start without the
                            // failed session.
                            GSAPI.getInstance().logout();
                        }
                        startActivity(startIntent);
                        Log.d(">>>>>>> Authorization", "Message Error - Authorization class - Social Login");
                        finish();
                        break;
                    }
                    default:
                        throw new IllegalStateException(">>>>>> Unexpected value: " + msgJr.what);
                }

                super.handleMessage(msgJr);
            }

        };
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have called finish. Returning here skips all view setup.
        if (isFinishing()) {
            return;
        }

        AnalyticsTracker.getInstance().trackView("name", "authorize");

        final AppConfig config = (AppConfig) PressReaderApplication.instance.getAppConfig();
        if (config.isSocialLoginEnabled()) {
            findViewById(R.id.social_signin_form).setVisibility(View.VISIBLE);
            if (config.janrainEnabled) {
                // While JREngage initializes, the spinner stays visible. setupSocialButtons hides
                // it again.
                if (engage == null) {
                    findViewById(R.id.authorization_social_account_spinner)
                            .setVisibility(View.VISIBLE);
                    PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Init Janrain") {
                        @Override
                        public void run() {
                            // initInstance runs on the common queue, off the UI thread. The view
                            // work that follows is posted back with runOnUiThread, because views
                            // may only be touched on the UI thread.
                            engage = com.janrain.android.engage.JREngage.initInstance(Authorization.this, config.janrainAppId,
                                    config.janrainTokenUrl, new JanrainLoginListener(messageHandler));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupSocialButtons(config);
                                }
                            });
                        }
                    });
                } else {
                    setupSocialButtons(config);
                    // This early return skips the error text, recovery button and footer setup
                    // further down.
                    return;
                }
            } else if (config.gigyaEnabled) {
                GSAPI gigya = GSAPI.getInstance();
                String gigyaKey = GApp.instance.getSettings().getDefaultPrefs().getString("gigya_online_key", null);
                // A gigya_online_key saved in the default prefs takes priority over
                // config.gigyaAppId.
                gigya.initialize(Authorization.this, gigyaKey == null ? config.gigyaAppId : gigyaKey);
                gigya.logout();
                if (!config.isPluginLoginMethod()) {
                    setupSocialButtons(config);
                } else {
                    // In plugin mode the activity's own layout is hidden and the screen set is
                    // opened at once. Any error extra is then shown as a toast, not through
                    // showError.
                    findViewById(android.R.id.content).setVisibility(View.GONE);
                    updateTitle();
                }
            }

        } else if (config.pianoEnabled) {
            // Piano uses an empty FrameLayout in place of the normal form, because all input
            // happens in the custom tab.
            setContentView(new FrameLayout(this));

            final AuthCallback pianoCallback = new AuthCallback() {

                @Override
                public void onSuccess(String info) {
                    PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/social/piano/successful");
                    ServiceAuthorizer authorizer = new ServiceAuthorizer(Authorization.this);
                    // When signedIn is true, the login is logged and the activity finishes with
                    // RESULT_OK. When it is false, this listener does nothing. A cancel goes on to
                    // proceedAfterAuthorization.
                    authorizer.listener = new ServiceAuthorizer.Listener() {
                        @Override
                        public void onCancelled() {
                            proceedAfterAuthorization();
                        }

                        @Override
                        public void onResult(boolean signedIn) {
                            if (signedIn) {
                                FirebaseTracker tracker = PressReaderApplication.instance.getAnalyticsTracker();
                                ServiceRegistry.getDefault();
                                tracker.logLogin("piano");
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    };
                    authorizer.setCompleteListener(new BaseActionBuilder.CompleteListener() {
                        @Override
                        public void onComplete() {
                            proceedAfterAuthorization();
                        }
                    });
                    // The info from the Piano callback is sent to the server as a social token
                    // under the provider name "piano", together with the device model.
                    authorizer.authorizeSocial(info, PressReaderApplication.instance.appInfo.model,
                            "piano");
                }

                @Override
                public void onFailure() {
                    PressReaderApplication.instance.getWidgetHelper().createAlertDialog(Authorization.this,
                            getString(R.string.error_dialog_title), getString(R.string.error_user_authorization)).show();
                }
            };

            pianoLogin = new PianoAuthProvider(this, pianoCallback);
            // The custom tab is opened and signUp is started. The return skips the rest of
            // onCreate, which only applies to the form layout.
            pianoLogin.launchCustomTab();
            pianoLogin.signUp(this, ServiceRegistry.getDefault(), null);
            return;
        }

        // Visibility here depends on inAppPasswordRecovery. A non-empty passwordRecoveryUrl
        // further down can still make the button visible.
        findViewById(R.id.authorization_btn_recovery)
                .setVisibility(((AppConfig) PressReaderApplication.instance.getAppConfig()).inAppPasswordRecovery ? View.VISIBLE : View.GONE);

        final String errorText = getIntent().getStringExtra("JreEngageError");
        // In plugin mode the error is not shown here. updateTitle's onLoad shows it as a toast.
        if (errorText != null && !(config.isPluginLoginMethod())) {
            showError(errorText);
        }

        // Check if already authorized
        if (getIntent().getBooleanExtra("JreEngageAuthorized", false))
            proceedAfterAuthorization();

        // If the app is both kiosk and social-login enabled, the check below makes the footer
        // visible again, so social login wins.
        if (PressReaderApplication.instance.getAppConfig().isKiosk()) {
            findViewById(R.id.footer_container).setVisibility(View.GONE);
        }

        if ((config).isSocialLoginEnabled()) {
            findViewById(R.id.footer_container).setVisibility(View.VISIBLE);
        }

        final String passwordRecoveryUrl = (config).passwordRecoveryUrl;
        if (!StringUtils.isEmpty(passwordRecoveryUrl)) {
            TextView btnRecovery = (TextView) findViewById(R.id.authorization_btn_recovery);
            btnRecovery.setVisibility(View.VISIBLE);
            btnRecovery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The recovery URL opens in whichever app handles ACTION_VIEW for it, not
                    // inside this screen.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(passwordRecoveryUrl));
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    public int getLayoutResId() {
        // socialEnabled is a field of the base class. The social sign-in layout is used only when
        // it is true on a tablet.
        if (DisplayUtils.isTablet() && socialEnabled) {
            return R.layout.authorization_social_social_sign_in;
        }

        return R.layout.authorization_social;
    }

    @Override
    public final boolean isSocialSignInAvailable() {
        // True only when no serverUrl is set, nativeSocialSignIn is non-empty and at least one
        // provider is configured.
        return TextUtils.isEmpty(serverUrl) && !PressReaderApplication.instance.getAppConfig().nativeSocialSignIn.isEmpty()
                && !PressReaderApplication.instance.getSettingsHelper().getProviders().isEmpty();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (pianoLogin != null) {
            // The intent that returns from the custom tab is passed to PianoAuthProvider with
            // RESULT_OK as both the request code and the result code.
            pianoLogin.onActivityResult(RESULT_OK, RESULT_OK, intent);
        }
    }

    @Override
    public final void setupSignUpView(final boolean animation, final int registerButtonId) {
        super.setupSignUpView(animation, registerButtonId);

        if (!getString(R.string.sign_up_now).contains("pressreader_register://register")) {
            TextView btnSignUp = (TextView) findViewById(registerButtonId);
            if (btnSignUp == null) {
                return;
            }
            btnSignUp.setMovementMethod(new LinkMovementMethod());
        }

        try {
            TextView tvSlogan = (TextView) findViewById(R.id.sign_in_slogan_bottom);
            if (tvSlogan != null) {
                // The slogan resource is parsed as HTML, and LinkMovementMethod makes its anchors
                // clickable.
                tvSlogan.setText(Html.fromHtml(getString(R.string.sign_up_slogan)));
                tvSlogan.setMovementMethod(new LinkMovementMethod());
            }
        } catch (NoSuchFieldError ignored) {
        }
    }

    @Override
    public final void authorize(final String service, final String serviceUrl, final String message) {
        if (isFinishing()) {
            return;
        }

        PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/authorize_button");

        // The new authorizer is kept in the base field authorizer. When a sign-in ends, with or
        // without success, proceedAfterAuthorization runs, and RESULT_OK is set only when the
        // sign-in succeeded. A cancel does nothing.
        authorizer = new ServiceAuthorizer(this);
        authorizer.listener = new ServiceAuthorizer.Listener() {
            @Override
            public void onResult(boolean signedIn) {
                if (signedIn) {
                    setResult(RESULT_OK);
                }
                proceedAfterAuthorization();
            }

            @Override
            public void onCancelled() {

            }
        };
        authorizer.setCompleteListener(new BaseActionBuilder.CompleteListener() {
            @Override
            public void onComplete() {
                proceedAfterAuthorization();
            }
        });
        // serviceId must be set before authorizeService runs. It takes serverUrl from the base
        // class.
        authorizer.serviceId = serverUrl;
        authorizer.authorizeService(service, serviceUrl, message, getString(R.string.service_name));
    }

    /**
     * Builds the sign-in entry points. Janrain gets one account button that opens the JREngage
     * dialog. Otherwise, each Gigya provider gets its own image button.
     */
    private void setupSocialButtons(final AppConfig config) {
        if (config.janrainEnabled) {
            View socialAccount = findViewById(R.id.authorization_social_account);
            socialAccount.setVisibility(View.VISIBLE);
            findViewById(R.id.authorization_social_account_spinner)
                    .setVisibility(View.GONE);
            socialAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    updateTitle();
                }
            });
        } else {
            findViewById(R.id.authorization_social_account_divider)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.authorization_social_account_spinner)
                    .setVisibility(View.GONE);
            final View socialAcccountView = findViewById(R.id.authorization_social_account);
            socialAcccountView.setVisibility(View.GONE);
            final ViewGroup socialSigninForm = (ViewGroup) findViewById(R.id.social_signin_form);
            Set<String> providers = new LinkedHashSet<>();
            // Duplicates are removed before trimming, so with "facebook, twitter,twitter" the
            // entries "facebook", " twitter" and "twitter" all stay and two twitter buttons are
            // made. LinkedHashSet keeps the configured order.
            providers.addAll(Arrays.asList(config.gigyaLoginProviders.split(",")));
            for (String networkName : providers) {
                final String provider = networkName.trim();
                final ImageView socialSignButton = (ImageView) getLayoutInflater()
                        .inflate(R.layout.gigya_sign_button, socialSigninForm, false);
                socialSigninForm.addView(socialSignButton);
                // Each button's tag holds its provider name.
                socialSignButton.setTag(provider);
                socialSignButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        GSObject params = new GSObject();
                        params.put("provider", provider);
                        try {
                            GSAPI.getInstance().login(Authorization.this, params, new GSResponseListener() {
                                        @Override
                                        public void onGSResponse(String methodName, GSResponse response, Object context) {
                                            // A missing errorCode is read as -1 and shown as an
                                            // error. With 0, the login data goes to
                                            // SocialLoginListener, which reports back through
                                            // messageHandler. Code 200001 is dropped with no
                                            // message.
                                            int errorCode = response.getInt("errorCode", -1);
                                            if (errorCode == 0) {
                                                SocialLoginListener responseHandler = new SocialLoginListener(messageHandler);
                                                responseHandler.onLogin(provider, response.getData(), context);
                                            } else if (errorCode != 200001) {
                                                showError(response.getErrorMessage());
                                            }
                                        }
                                    }
                                    , false, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Only these four names get their own icon. Any other provider keeps the default
                // image from gigya_sign_button.
                switch (provider) {
                    case "facebook":
                        socialSignButton.setImageResource(R.drawable.sn_fb);
                        break;
                    case "twitter":
                        socialSignButton.setImageResource(R.drawable.sn_tw);
                        break;
                    case "googleplus":
                        socialSignButton.setImageResource(R.drawable.sn_g);
                        break;
                    case "linkedin":
                        socialSignButton.setImageResource(R.drawable.sn_ln);
                        break;
                }
            }
        }
        // The buttons were added after the first layout pass, so the content view has to be
        // measured again.
        findViewById(android.R.id.content).requestLayout();
    }

    /**
     * Starts the Login Workflow with Social Login
     */
    final protected void updateTitle() {
        final AppConfig config = (AppConfig) PressReaderApplication.instance.getAppConfig();
        // Opens the sign-in UI for whichever service is enabled. For Janrain this is the JREngage
        // authentication dialog, shown only when checkSessionDataError is false.
        if (config.janrainEnabled) {
            // Show the Janrain authentication dialog
            com.janrain.android.engage.JREngage engageInstance = engage;
            Boolean sessionFlag = false;
            // This blocks until the initInstance started in onCreate has finished, because engage
            // is read from that call.
            com.janrain.android.engage.JREngage.blockOnInitialization();
            if (!engageInstance.checkSessionDataError()) {
                if (this == null) {
                    LogUtils.throwDebugException(new RuntimeException("null fromActivity, did you initialize with an Application Context and call a deprecated signature of show*Dialog which does not take an Activity parameter?"));
                }
                if (sessionFlag != null) {
                    // Setting the flag to false means the returning-user landing page is not
                    // skipped.
                    engageInstance.mSession.mSkipReturningUserLandingPage = sessionFlag;
                }
                com.janrain.android.engage.session.JRProvider sessionResult = engageInstance.mSession.getProviderByName(null);
                if (sessionResult != null && sessionResult == null && !engageInstance.mSession.mConfigDataLoaded) {
                    ProgressBar bar = new ProgressBar(this);
                    bar.setIndeterminate(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,
                            com.janrain.android.R.style.jr_progress_dialog_style);
                    builder.setView(bar);
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    engageInstance.mDelayedAuthenticationDialogs.add(new DelayedAuthenticationDialog(engageInstance, this, sessionResult, dialog));
                    return;
                }
                // A null provider lets JREngage show its provider list instead of one fixed
                // provider.
                engageInstance.showAuthenticationDialog(this, null, sessionResult, null);
            }
        } else if (config.gigyaEnabled) {
            // Selects the fixed screen set and start screen, with Spanish as the UI language.
            GSObject gsParam = new GSObject();
            gsParam.put("screenSet", "epaper-endi-login-apps");
            gsParam.put("startScreen", "gigya-login-screen-epaper-ios");
            gsParam.put("lang", "es");

            GSAPI.getInstance().setSocializeEventListener(new GSSocializeEventListener() {
                @Override
                public void onLogin(final String provider, final GSObject user, final Object context) {
                    System.out.println("::::::  onLogin");
                    SocialLoginListener responseHandler = new SocialLoginListener(messageHandler);
                    // Every GSAPI login event is passed to SocialLoginListener, which posts the
                    // outcome to messageHandler. Connection and logout events are ignored.
                    responseHandler.onLogin(provider, user, context);
                }

                @Override
                public void onConnectionAdded(String provider, GSObject user, Object context) {

                }

                @Override
                public void onConnectionRemoved(String provider, Object context) {

                }

                @Override
                public void onLogout(Object context) {
                }
            });

            GSAPI.getInstance().showPluginDialog("accounts.screenSet", gsParam, new GSPluginListener() {
                @Override
                public void onLoad(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                    final String errorStatus = getIntent().getStringExtra("JreEngageError");
                    if (errorStatus != null) {
                        // This shows the error passed in by a relaunch through message 16, once
                        // the screen set has loaded.
                        Toast.makeText(PressReaderApplication.instance.getApplicationContext(), errorStatus, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                    System.out.println("::::::: >>>>  onError : " + gsObject.toString());
                }

                @Override
                public void onEvent(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                    System.out.println("::::::: >>>>  onEvent : " + gsObject.toJsonString());
                }
            }, new GSDialogListener() {
                @Override
                public void onDismiss(boolean b, GSObject gsObject) {
                    if (!isFinishing()) {
                        // When the dialog is closed with a true flag, the activity finishes,
                        // unless it is already finishing.
                        if (b) {
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // GSAPI handles the permission requests it raised itself. Any other result goes to the
        // base class.
        if (GSAPI.getInstance().handleAndroidPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
