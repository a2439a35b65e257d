/*
 * Shows the account sign-in screen: a credentials form, optional social-provider buttons, and a
 * password-recovery page held in a ViewSwitcher. onCreate builds the whole screen, and serverUrl
 * decides several parts of it: social sign-in, the sign-up link, the recovery button and the
 * username input type. The sign-in and recovery buttons each run a ConnectionErrorDialog first.
 * Its finish listener starts either authorize or a PasswordRecoveryTask, and its complete listener
 * finishes the activity. ServiceAuthorizer callbacks end in proceedAfterAuthorization, which may
 * open payment options or the local store and then finishes. The result starts as RESULT_CANCELED
 * and is set to RESULT_OK only when an authorizer reports success.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.ConnectionErrorDialog;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.analytics.FirebaseTracker;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.BaseImageTask;
import com.evsanor.pressreader.android.core.util.LinkClickMovementMethod;
import com.evsanor.pressreader.android.externalauth.AuthProvider;
import com.evsanor.pressreader.android.externalauth.SocialAuthManager;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.io.File;
import java.util.Hashtable;

public class Authorization extends BaseActivity {
    /**
     * Custom service id read from the SERVER_URL extra. When it is non-empty, social sign-in and
     * the recovery button are off, the sign-up link is hidden, and the value is sent to the
     * authorizer as serviceId.
     */
    protected String serverUrl;
    protected boolean socialEnabled;
    /**
     * Assigned only when social sign-in is enabled and stays null otherwise, which is why
     * onActivityResult checks it.
     */
    protected SocialAuthManager socialAuth;
    /**
     * Set by each credential sign-in attempt so the processing dialog's cancel handler can notify
     * it. Social sign-in uses its own local authorizer and does not go through this field.
     */
    protected ServiceAuthorizer authorizer;
    /**
     * Child 0 is the sign-in form and later children are the recovery page. PasswordRecoveryTask
     * reaches into this field to slide back after success.
     */
    ViewSwitcher viewSwitcher;

    /**
     * Final and empty, so no extras are restored here and subclasses cannot change that.
     */
    @Override
    protected final void restoreExtras(Hashtable<String, Integer> extras) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any view setup. The return matters because everything below calls
        // findViewById on a layout that is never set on this path.
        if (!PressReaderApplication.instance.getAppConfig().allowsAccountSignIn()) {
            finish();
            return;
        }
        PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize");
        serverUrl = getIntent().getStringExtra("SERVER_URL");
        boolean hasServerUrl = !TextUtils.isEmpty(serverUrl);

        // Must come after serverUrl is read, because isSocialSignInAvailable requires serverUrl to
        // be empty.
        socialEnabled = isSocialSignInAvailable();

        // getLayoutResId may be overridden, but the layout must still contain every id that is
        // dereferenced below without a null check.
        setContentView(getLayoutResId());

        if (socialEnabled) {
            socialAuth = PressReaderApplication.instance.getSettingsHelper();
            ViewGroup socialLayout = (ViewGroup) findViewById(R.id.social_signin_container);
            if (socialLayout != null) {
                // Inflates one button per enabled provider with attachToRoot false, then adds it
                // explicitly. The provider id is stored as the tag so the click handler can look
                // the provider up again.
                for (final AuthProvider provider : socialAuth.getEnabledProviders()) {
                    final View button = getLayoutInflater().inflate(R.layout.authorization_social_button, socialLayout, false);
                    socialLayout.addView(button);
                    button.setTag(provider.getId());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag read here is reused in the tracking paths and in logLogin,
                            // so every event for a click names the same provider.
                            final String tag = (String) v.getTag();
                            PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/social/" + tag);
                            // On success the exchange token goes to a new ServiceAuthorizer. On
                            // failure only an error alert is shown, and the activity stays open.
                            socialAuth.getProvider(tag).signUp(Authorization.this, ServiceRegistry.getDefault(), new AuthProvider.AuthCallback() {
                                @Override
                                public void onSuccess(String exchangeToken) {
                                    PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/social/" + tag + "/successful");
                                    FirebaseTracker tracker = PressReaderApplication.instance.getAnalyticsTracker();
                                    ServiceRegistry.getDefault();
                                    tracker.logLogin(tag);
                                    ServiceAuthorizer socialAuthorizer = new ServiceAuthorizer(Authorization.this);
                                    socialAuthorizer.listener = new ServiceAuthorizer.Listener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // RESULT_OK is set and the screen proceeds only on
                                            // success.
                                            if (success) {
                                                setResult(RESULT_OK);
                                                proceedAfterAuthorization();
                                            }
                                        }

                                        @Override
                                        public void onCancelled() {
                                        }
                                    };
                                    // The complete listener also calls proceedAfterAuthorization,
                                    // with no success check. The result code set above is what
                                    // tells the caller whether sign-in actually succeeded.
                                    socialAuthorizer.setCompleteListener(new BaseActionBuilder.CompleteListener() {
                                        @Override
                                        public void onComplete() {
                                            proceedAfterAuthorization();
                                        }
                                    });
                                    // The device model is sent as the client name here, the same
                                    // value that prefills the client-name field.
                                    socialAuthorizer.authorizeSocial(exchangeToken, PressReaderApplication.instance.appInfo.model, tag);
                                }

                                @Override
                                public void onFailure() {
                                    PressReaderApplication.instance.getWidgetHelper().createAlertDialog(Authorization.this
                                            , getString(R.string.error_dialog_title)
                                            , getString(R.string.error_user_authorization)).show();
                                }
                            });
                        }
                    });
                    // The inflated layout can be an icon-only OvalButton or a text
                    // AppCompatButton. Any other view type fails the cast in the else branch.
                    if (button instanceof OvalButton) {
                        final OvalButton b = (OvalButton) button;
                        // The three built-in ids get bundled icons and brand colours. Any other id
                        // gets its icon from provider.getIconUrl() on a background queue.
                        switch (provider.getId()) {
                            case "facebook":
                                b.setImageResource(R.drawable.sn_facebook);
                                b.setColor(getResources().getColor(R.color.com_facebook_button_background_color));
                                break;
                            case "twitter":
                                b.setImageResource(R.drawable.sn_twitter);
                                b.setColor(getResources().getColor(R.color.blue));
                                break;
                            case "google":
                                b.setImageResource(R.drawable.sn_google);
                                b.setColor(getResources().getColor(R.color.google_plus_signin_bg));
                                break;
                            default:
                                // On a worker, this decodes the cached file if it exists and is
                                // non-empty, and otherwise downloads to that file. The bitmap is
                                // applied only if one was obtained. isActive always returns true.
                                PressReaderApplication.instance.getCommonQueue().submit(new BaseImageTask(provider.getId()) {
                                    private String imageKey;

                                    {
                                        imageKey = provider.getIconUrl();
                                    }

                                    @Override
                                    public void run() {
                                        File f = cacheFile("common", cacheKey(imageKey));
                                        Bitmap bitmap = null;
                                        // The length check skips empty cache files. A cached file
                                        // that fails to decode leaves bitmap null, so it falls
                                        // through to a fresh download.
                                        if (f.exists() && f.length() > 0) {
                                            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                        }
                                        if (bitmap == null) {
                                            bitmap = downloadBitmap(null, f, imageKey);
                                        }
                                        if (bitmap != null) {
                                            final Bitmap result = bitmap;
                                            // Hops back to the main thread because view setters
                                            // must not run on the worker.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    b.setImageBitmap(result);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public boolean isActive() {
                                        return true;
                                    }
                                });
                        }
                    } else {
                        final AppCompatButton b = (AppCompatButton) button;
                        switch (provider.getId()) {
                            case "facebook":
                                b.setText(provider.getDisplayName());
                                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_facebook, 0, 0, 0);
                                b.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.com_facebook_button_background_color)));
                                break;
                            case "twitter":
                                b.setText(provider.getDisplayName());
                                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_twitter, 0, 0, 0);
                                b.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
                                break;
                            case "google":
                                b.setText(provider.getDisplayName());
                                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_google, 0, 0, 0);
                                b.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.google_plus_signin_bg)));
                                break;
                            default:
                                b.setText(provider.getDisplayName());
                                // Same cache-then-download flow as the oval case. The difference
                                // is that the icon becomes the button's left compound drawable
                                // instead of its image.
                                PressReaderApplication.instance.getCommonQueue().submit(new BaseImageTask(provider.getId()) {
                                    private String imageKey;

                                    {
                                        imageKey = provider.getIconUrl();
                                    }

                                    @Override
                                    public void run() {
                                        File f = cacheFile("common", cacheKey(imageKey));
                                        Bitmap bitmap = null;
                                        if (f.exists() && f.length() > 0) {
                                            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                        }
                                        if (bitmap == null) {
                                            bitmap = downloadBitmap(null, f, imageKey);
                                        }
                                        if (bitmap != null) {
                                            final Bitmap result = bitmap;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Wraps the bitmap with the activity's Resources so
                                                    // the drawable takes the display density into
                                                    // account.
                                                    BitmapDrawable icon = new BitmapDrawable(Authorization.this.getResources(), result);
                                                    b.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public boolean isActive() {
                                        return true;
                                    }
                                });
                        }
                    }
                }
            }
            final LinearLayout socialContainer = (LinearLayout) findViewById(R.id.social_signin_container);
            if (socialContainer != null) {
                // Sizing needs the container's measured width, which is known only after layout.
                // The listener removes itself first so the resizing runs just once.
                socialContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        socialContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (socialContainer.getChildCount() > 0 && socialContainer.getChildAt(0) instanceof OvalButton) {
                            // Makes every oval button a square sharing the width, with at least 4
                            // slots. For example, 3 children in a 1080px container give
                            // 1080/max(3,4)=270px each, and 6 children give 180px.
                            int dimen = socialContainer.getWidth() / Math.max(socialContainer.getChildCount(), 4);
                            for (int i = 0; i < socialContainer.getChildCount(); i++) {
                                View button = socialContainer.getChildAt(i);
                                button.getLayoutParams().width = dimen;
                                button.getLayoutParams().height = dimen;
                                button.invalidate();
                                button.requestLayout();
                            }
                        }
                    }
                });
            }

        }

        View socialSignInHeader = findViewById(R.id.social_signin_header);
        if (socialSignInHeader != null) {
            // The header follows socialEnabled, so it is hidden whenever no social buttons are
            // offered.
            socialSignInHeader.setVisibility(socialEnabled ? View.VISIBLE : View.GONE);
        }

        findViewById(R.id.footer_container);
        findViewById(R.id.sign_in_label);
        findViewById(R.id.sign_in_divider);

        // Relies on socialEnabled already being set, because the title depends on it.
        updateTitle();

        final EditText userName = (EditText) findViewById(R.id.authorization_user_name);
        final EditText password = (EditText) findViewById(R.id.authorization_password);
        final EditText clientName = (EditText) findViewById(R.id.authorization_client_name);
        Button authorizeButton = (Button) findViewById(R.id.authorization_btn_authorize);

        // Prefills the client name with the device model and places the cursor after the last
        // character.
        clientName.setText(PressReaderApplication.instance.appInfo.model);
        clientName.setSelection(clientName.getText().length());

        userName.setText(getIntent().getStringExtra("username"));
        password.setText(getIntent().getStringExtra("password"));

        // If the username arrives prefilled but the password does not, focus starts in the
        // password field.
        if (!userName.getText().toString().trim().isEmpty() && password.getText().toString().trim().isEmpty()) {
            password.requestFocus();
        }

        // Validates username, then password, then client name. The first empty field gets the
        // error and focus, and the click stops there. Errors go on a wrapping TextInputLayout when
        // there is one and on the EditText otherwise, and fields that pass have their error
        // cleared.
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String userNameValue = userName.getText().toString();
                if (TextUtils.isEmpty(userNameValue)) {
                    if (userName.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) userName.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) userName.getParent()).setError(getString(R.string.error_empty_username));
                    } else {
                        userName.setError(getString(R.string.error_empty_username));
                    }
                    userName.requestFocus();
                    return;
                } else {
                    if (userName.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) userName.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) userName.getParent()).setError(null);
                    } else {
                        userName.setError(null);
                    }
                }
                final String passwordValue = password.getText().toString();
                if (TextUtils.isEmpty(passwordValue)) {
                    if (password.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) password.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) password.getParent()).setError(getString(R.string.error_empty_password));
                    } else {
                        password.setError(getString(R.string.error_empty_password));
                    }
                    password.requestFocus();
                    return;
                } else {
                    if (password.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) password.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) password.getParent()).setError(null);
                    } else {
                        password.setError(null);
                    }
                }

                final String clientNameValue = clientName.getText().toString();
                if (TextUtils.isEmpty(clientNameValue)) {
                    if (clientName.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) clientName.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) clientName.getParent()).setError(getString(R.string.error_empty_clientname));
                    } else {
                        clientName.setError(getString(R.string.error_empty_clientname));
                    }
                    clientName.requestFocus();
                    return;
                } else {
                    if (clientName.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) clientName.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) clientName.getParent()).setError(null);
                    } else {
                        clientName.setError(null);
                    }
                }

                // The sign-in runs from the dialog's finish listener and the activity closes from
                // its complete listener. Which of the two fires is decided inside
                // ConnectionErrorDialog.
                new ConnectionErrorDialog(Authorization.this)
                        .setFinishListener(new BaseActionBuilder.FinishListener() {
                            @Override
                            public void onFinish() {
                                authorize(userNameValue, passwordValue, clientNameValue);
                            }
                        })
                        .setCompleteListener(new BaseActionBuilder.CompleteListener() {
                            @Override
                            public void onComplete() {
                                finish();
                            }
                        })
                        .execute();
            }
        });

        // Tries both the phone and tablet header ids; setupSignUpView returns early for whichever
        // is missing from the layout. Any exception is caught so the rest of onCreate still runs.
        try {
            setupSignUpView(hasServerUrl, R.id.sign_in_header);
            setupSignUpView(hasServerUrl, R.id.sign_in_header_tablet);
        } catch (Exception e) {

        }



        // The recovery submit checks only the recovery username, then uses the same
        // ConnectionErrorDialog pattern to start PasswordRecoveryTask on the thread pool. The name
        // is passed twice: as the request parameter and as the value written back to the sign-in
        // form.
        findViewById(R.id.recovery_btn_recovery).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        final EditText userName = (EditText) findViewById(R.id.recovery_user_name);
                        final String userNameValue = userName.getText().toString();

                        if (TextUtils.isEmpty(userNameValue)) {
                            if (userName.getParent() instanceof TextInputLayout) {
                                ((TextInputLayout) userName.getParent()).setErrorEnabled(false);
                                ((TextInputLayout) userName.getParent()).setError(getString(R.string.error_empty_username));
                            } else {
                                userName.setError(getString(R.string.error_empty_username));
                            }
                            userName.requestFocus();
                            return;
                        } else {
                            if (userName.getParent() instanceof TextInputLayout) {
                                ((TextInputLayout) userName.getParent()).setErrorEnabled(false);
                                ((TextInputLayout) userName.getParent()).setError(null);
                            } else {
                                userName.setError(null);
                            }
                        }

                        new ConnectionErrorDialog(Authorization.this)
                                .setFinishListener(new BaseActionBuilder.FinishListener() {
                                    @Override
                                    public void onFinish() {
                                        new PasswordRecoveryTask(Authorization.this, userNameValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{userNameValue});
                                    }
                                })
                                .setCompleteListener(new BaseActionBuilder.CompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        finish();
                                    }
                                })
                                .execute();
                    }
                }
        );
        // Password Recovery
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        View recovery = (View) findViewById(R.id.authorization_btn_recovery);
        // Copies the current sign-in username into the recovery field, slides left to the next
        // child and changes the title. onBackPressed and PasswordRecoveryTask undo this with
        // showPrevious.
        recovery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText recoverEditText = (EditText) findViewById(R.id.recovery_user_name);
                recoverEditText.setText(userName.getText());

                viewSwitcher.setInAnimation(Authorization.this, R.anim.slide_left_in);
                viewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_left_out);
                viewSwitcher.showNext();

                setTitleText(getString(R.string.password_recovery));
            }
        });
        // A recovery control that is not a Button must be a TextView, and it is underlined so it
        // looks like a link.
        if (!(recovery instanceof Button)) {
            TextView recovTextView = (TextView) recovery;
            recovTextView.setPaintFlags(recovTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        //Custom serviceUrl login

        if (hasServerUrl) {
            // With a custom server, the username becomes a plain-text login id, the password field
            // loses its compound drawables, and recovery is hidden.
            userName.setInputType(InputType.TYPE_CLASS_TEXT);
            userName.setHint(R.string.login_id);
            password.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.authorization_btn_recovery).setVisibility(View.GONE);
        }

        // This default stays in place unless an authorizer reports success.
        setResult(RESULT_CANCELED);

        adjustWindowSize();

        // Asks for the soft keyboard to be visible when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        PressReaderApplication.instance.getAnalyticsTracker().logEvent("PR_Signin_Form", null);
    }

    public int getLayoutResId() {
        return R.layout.authorization_social;
    }

    /**
     * True only when there is no custom server URL, the config allows social sign-in, and at least
     * one provider is enabled.
     */
    public boolean isSocialSignInAvailable() {
        return TextUtils.isEmpty(serverUrl)
                && PressReaderApplication.instance.getAppConfig().isSocialSignInEnabled()
                && !PressReaderApplication.instance.getSettingsHelper().getEnabledProviders().isEmpty();
    }

    @Override
    public final void resizeWindow(WindowManager.LayoutParams params, final DisplayMetrics displayMetrics) {
        // Takes the taller of the header and main_frame. The footer is added to the content height
        // only when the header measures 0.
        int titleHeight = getViewHeight(R.id.social_signin_header);

        int contentHeight = getViewHeight(R.id.main_frame);

        if (titleHeight == 0)
            contentHeight += getViewHeight(R.id.footer_container);

        // Worked example at density 2: header 0, main 800 and footer 100 give 900. Adding margins
        // of 40 and 20, extra height 0 and 2*25=50 gives 1010.
        params.height = (titleHeight > contentHeight) ? titleHeight : contentHeight;
        params.height = (int) (params.height + (getViewMargins(R.id.main_scrool_frame)
                + getViewMargins(R.id.authorization_container) + getExtraHeight()
                + displayMetrics.density * 25.0F));

        Point screenSize = DisplayUtils.getRealDisplaySize(this);
        // The new height is applied only when it is below the real screen height; otherwise the
        // window attributes are left unchanged.
        if (params.height < screenSize.y) getWindow().setAttributes(params);
    }

    /**
     * Fills a sign-up link. Clicking it logs an event, opens the create-account screen with the
     * forwarded issues extra, and finishes this activity.
     */
    public void setupSignUpView(boolean hasServerUrl, int id_sign_in_header) {
        TextView signUpView = (TextView) findViewById(id_sign_in_header);
        if (signUpView == null)
            return;

        // Parses the HTML string resource into spans and removes the underline from its links.
        signUpView.setText(URLSpanNoUnderline.stripUnderlines((Spannable) Html.fromHtml(getString(R.string.sign_up_now))));

        signUpView.setMovementMethod(LinkClickMovementMethod
                .create(new LinkClickMovementMethod.OnLinkClickListener() {
                    @Override
                    public void onLinkClick() {
                        PressReaderApplication.instance.getAnalyticsTracker().logEvent("PR_Signup_Form", null);

                        // Passes along whatever issues result this activity was started with; the
                        // extra may be missing, in which case null is passed.
                        GetIssuesResponse issues = (GetIssuesResponse) getIntent().getParcelableExtra("get_issues_result");
                        startActivity(PressReaderApplication.instance.getSharedState().issuesCreateAccountIntent(issues));

                        finish();
                    }
                }));
        // The link is hidden when a custom server URL is given or sign-up is disabled.
        signUpView.setVisibility(PressReaderApplication.instance.getAppConfig().isRegistrationDisabled() ? View.GONE : View.VISIBLE);
        signUpView.setText(URLSpanNoUnderline.stripUnderlines((Spannable) Html.fromHtml(getString(R.string.sign_up_now))));
        signUpView.setVisibility(hasServerUrl || PressReaderApplication.instance.getAppConfig().isRegistrationDisabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Large screens (screenSize 3 or above) with social sign-in show the welcome title, and all
     * others show the sign-in title. It is also called after leaving the recovery page to replace
     * the recovery title.
     */
    private void updateTitle() {
        setTitleText(getString(
                (DisplayUtils.screenSize >= 3 && socialEnabled)
                        ? R.string.welcome_to_pressreader
                        : R.string.sing_in));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards activity results to the social manager, so provider flows started from this
        // activity through signUp can finish.
        if (socialAuth != null) {
            socialAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // On the recovery page, Back slides right to the form and restores the title. On the form,
        // it cancels and closes.
        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() > 0) {
            viewSwitcher.setInAnimation(this, R.anim.slide_right_in);
            viewSwitcher.setOutAnimation(this, R.anim.slide_right_out);
            viewSwitcher.showPrevious();
            updateTitle();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog id 1 is the processing dialog. Cancelling it notifies the current credential
        // authorizer, if any, and then dismisses it.
        switch (dialogId) {
            // progress dialog
            case 1:
                PressReaderApplication.instance.getWidgetHelper();
                Dialog result = UiHelper.showProgressDialog(this, "", getString(R.string.dlg_processing), false, false);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (authorizer != null)
                            authorizer.notifyComplete();
                        dismissProcessingDialog();
                    }
                });
                // Can be cancelled with Back but not by touching outside, so a stray tap does not
                // interrupt a request.
                result.setCancelable(true);
                result.setCanceledOnTouchOutside(false);
                return result;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An ACTION_DOWN that falls outside the decor view's hit rect cancels and finishes the
        // activity. The event is still dispatched normally afterwards.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void authorize(final String userName, final String password, final String clientName) {
        // The ConnectionErrorDialog callback can arrive after the activity has started finishing,
        // and nothing should start in that case.
        if (isFinishing()) {
            return;
        }

        PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/authorize_button");
        // A new authorizer is made for each attempt and kept in the field for the dialog's cancel
        // handler.
        authorizer = new ServiceAuthorizer(Authorization.this);
        authorizer.listener = new ServiceAuthorizer.Listener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    setResult(RESULT_OK);
                    PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/authorize_button/successful");
                    FirebaseTracker tracker = PressReaderApplication.instance.getAnalyticsTracker();
                    ServiceRegistry.getDefault();
                    tracker.logLogin("email");
                    proceedAfterAuthorization();
                }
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
        // Empty or null for the default service, or the custom server id from the intent.
        authorizer.serviceId = serverUrl;
        // Only the final argument is null here; its meaning is defined by ServiceAuthorizer.
        authorizer.authorize(userName, password, clientName, null);
    }

    /**
     * Posted through runOnUiThread because authorizer listeners may call it from other threads; on
     * the main thread it runs at once. With return_to_payment it opens payment options marked
     * user_authorized in a new task. Otherwise it opens the local store only if toLocalStore is
     * set. Every path then finishes.
     */
    protected final void proceedAfterAuthorization() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("return_to_payment", false)) {
                    final GetIssuesResponse issues = getIntent().getParcelableExtra("get_issues_result");
                    PressReaderApplication.instance.getSharedState();
                    startActivity(IntentFactory.paymentOptionsIntent(issues)
                            .putExtra("user_authorized", true)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else {
                    if (getIntent().getBooleanExtra("toLocalStore", false)) {
                        startActivity(PressReaderApplication.instance.getSharedState().localStoreIntent());
                    }
                    finish();
                }
            }
        });
    }

    protected final void dismissProcessingDialog() {
        try {
            // dismissDialog throws IllegalArgumentException if dialog 1 was never shown through
            // showDialog; the exception is caught and logged.
            dismissDialog(1);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
