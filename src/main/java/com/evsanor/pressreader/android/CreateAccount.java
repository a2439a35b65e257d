/*
 * Runs a sign-up screen that gathers email, password, first and last name and two email-consent
 * choices into the inherited formFields, checks them, sends a registration request off the main
 * thread, and, when the reply status starts with "ok", signs the new user in through
 * ServiceAuthorizer using the same email and password. onCreate wires the views and listeners,
 * loads the base registration config into formFields and creates the CompositeSubscription that
 * onDestroy later releases. submitRegistration builds one cached request observable and subscribes
 * to it on each submit. onRegistrationFinished then picks the exit: back to payment with
 * RESULT_OK, a plain close when issue data came in the intent, or a confirmation followed by the
 * splash screen after an automatic login.
 */
package com.evsanor.pressreader.android;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.LinkClickMovementMethod;
import com.evsanor.pressreader.android.core.util.XmlNode;
import com.evsanor.pressreader.android.registration.PlanConfigLoader;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;
import com.evsanor.pressreader.android.view.WebViewDialog;

import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CreateAccount extends BaseActivity {

    /**
     * The communication checkbox may be missing from the layout; when present it acts as a master
     * for the promo and service boxes (see the listeners set in onCreate).
     */
    protected CheckBox emailPromoCheckBox;
    protected CheckBox emailServiceCheckBox;
    protected CheckBox emailCommunicationCheckBox;

    /**
     * Filled from the "return_to_payment" extra near the end of onCreate; when true, the sign-in
     * link forwards this screen's extras, and a finished registration returns RESULT_OK instead of
     * showing any dialog.
     */
    private boolean returnToPayment;

    /**
     * Owns every registration subscription so that onDestroy can cancel them all; otherwise
     * results could reach views of a destroyed activity.
     */
    protected CompositeSubscription s;
    /**
     * Built on the first submit and reused after that; because Observable.create runs its body
     * once per subscription, each later submit sends a fresh request with whatever formFields
     * holds at that moment.
     */
    protected Observable<XmlNode> registrationObservable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_account);

        setToolbarTitle(getString(R.string.sign_up));

        initToolbar((Toolbar) findViewById(R.id.toolbar));

        TextView textView = (TextView) findViewById(R.id.user_agree_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod makes the links in the agreement HTML respond to taps, and
        // stripUnderlines drops their underline styling.
        textView.setText(URLSpanNoUnderline.stripUnderlines((Spannable)Html.fromHtml(
                getString(R.string.registration_agree_text))));

            ((TextView) findViewById(R.id.create_user_header))
                    .setMovementMethod( LinkClickMovementMethod.create(new LinkClickMovementMethod.OnLinkClickListener() {

                        @Override
                        public void onLinkClick() {
                            // By the time this runs, onCreate has finished, so returnToPayment
                            // already holds the intent value; copying the extras lets the sign-in
                            // screen carry on to payment.
                            CreateAccount.this.finish();
                            Intent intent = PressReaderApplication.instance.getSharedState().authorizationIntent(false, null);
                            if (returnToPayment) {
                                intent.putExtras(getIntent().getExtras());
                            }
                            startActivity(intent);
                        }

                    }));

        ((TextView) findViewById(R.id.create_user_header))
                .setText(URLSpanNoUnderline.stripUnderlines((Spannable) Html.fromHtml(
                        getString(R.string.sign_in_now))));

        ((CheckBox) findViewById(R.id.user_email_promo)).setText(Html.fromHtml(
                String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
                getString(R.string.email_communication_promo),
                getResources().getColor(android.R.color.secondary_text_dark),
                getString(R.string.email_communication_promo_description))));
        ((CheckBox) findViewById(R.id.user_email_service)).setText(Html.fromHtml(
                String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
                        getString(R.string.email_communication_account),
                        getResources().getColor(android.R.color.secondary_text_dark),
                        getString(R.string.email_communication_account_description))));

        findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        // Not every layout has the arrow, hence the null check; each tap flips the container
        // between GONE and VISIBLE and turns the arrow 0→180 degrees on expand or 180→0 on
        // collapse over 200 ms.
        final ImageView arrowView = (ImageView) findViewById(R.id.user_email_communication_arrow);
        if (arrowView != null) {
            arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View container = findViewById(R.id.email_promo_container);
                    boolean expand = container.getVisibility() == View.GONE;
                    container.setVisibility(expand ? View.VISIBLE : View.GONE);

                    ObjectAnimator.ofFloat(arrowView, "rotation", expand ? 0f : 180f, expand ? 180f : 0f)
                            .setDuration(200).start();
                }
            });
        }

        returnToPayment = getIntent().getBooleanExtra("return_to_payment", false);

        emailPromoCheckBox = (CheckBox) findViewById(R.id.user_email_promo);
        emailServiceCheckBox = (CheckBox) findViewById(R.id.user_email_service);
        emailCommunicationCheckBox = (CheckBox) findViewById(R.id.user_email_communication);

        // All three listeners depend on the master box, so none are set when it is absent.
        if (emailCommunicationCheckBox != null) {
            emailCommunicationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only checking cascades; unchecking the master leaves both boxes as they are.
                    // When the cascade sets the boxes, their own listeners see at least one box
                    // checked and do nothing.
                    if (isChecked) {
                        emailPromoCheckBox.setChecked(true);
                        emailServiceCheckBox.setChecked(true);
                    }
                }
            });
            emailPromoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Example: with both boxes checked, unchecking promo keeps the master checked
                    // because service is still on; unchecking service as well then clears the
                    // master.
                    if (!emailPromoCheckBox.isChecked() && !emailServiceCheckBox.isChecked()) {
                        emailCommunicationCheckBox.setChecked(false);
                    }
                }
            });
            emailServiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (!emailPromoCheckBox.isChecked() && !emailServiceCheckBox.isChecked()) {
                        emailCommunicationCheckBox.setChecked(false);
                    }
                }
            });
        }

        s = new CompositeSubscription();

        // Must run before any submit, since submitRegistration reads and checks entries in
        // formFields.
        PlanConfigLoader.loadPlanConfig(formFields, R.raw.registration_config_base);

        if (getIntent().getBooleanExtra("authorized_on_other_host", false)) {
            // The two alerts are chained: the second appears only from the first alert's
            // completion runnable.
            showAlert("", getString(
                    R.string.authorized_at,
                    getIntent().getStringExtra("preferred_service")), new Runnable() {
                @Override
                public void run() {
                    showAlert("", getString(
                            R.string.authorization_text, "reader-portal.example"), null);
                }
            });
        }

        setupWindow();

        // Asks for the soft keyboard to be shown when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        s.unsubscribe();
    }

    @Override
    public final void adjustWindowSize(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        // Uses the first child's height plus the header height. Example at density 2: the menu
        // margin is 100 px; content 1000 + header 120 = 1120, so on a 1920 px screen (1920 > 1220)
        // the window is fixed at 1120 px, while on a 1200 px screen it falls back to WRAP_CONTENT.
        ViewGroup container = (ViewGroup) findViewById(R.id.registration_data);
        int height = container.getChildAt(0).getHeight() + getHeaderHeight();
        float menuHeight = 50 * metrics.density;
        params.height = (metrics.heightPixels > height + menuHeight) ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    public final void submitRegistration() {

        // Copies the current text and checkbox values into formFields first, because validation
        // and the request both read from there.
        readTextFields(new int[]{
                    R.id.user_email,
                    R.id.user_pwd,
                    R.id.user_first_name,
                    R.id.user_last_name
                });

        readCheckBox(R.id.user_email_promo);
        readCheckBox(R.id.user_email_service);

        // On failed validation this returns before showProgress, so no request is sent and no
        // spinner is left showing.
        if (!RegistrationViewAnalyser.validateViews(this,
                findViewById(R.id.root_view),
                new int[]{R.id.user_email,
                        R.id.user_pwd,
                        R.id.user_first_name,
                        R.id.user_last_name}, formFields)) {
            return;
        }

        showProgress();

        if (registrationObservable == null) {
            // subscribeOn(io) keeps the network call off the main thread; observeOn(mainThread)
            // lets the subscriber below touch views. Any exception from registerAccount is passed
            // to onError.
            registrationObservable = Observable.create(new Observable.OnSubscribe<XmlNode>() {
                @Override
                public void call(Subscriber<? super XmlNode> subscriber) {
                    try {
                        subscriber.onNext(WebServiceApi.registerAccount(formFields));
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        s.add(registrationObservable
                .subscribe(new Subscriber<XmlNode>() {
                    @Override
                    public void onCompleted() {
                        //nothing to do
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        // A null exception message becomes an empty string, so showError always
                        // gets a non-null text.
                        showError(e.getMessage() != null ? e.getMessage() : "");
                    }

                    @Override
                    public void onNext(XmlNode response) {

                        String status;
                        // A null response counts as an empty status, which fails the "ok" test and
                        // shows an empty error.
                        if (response == null) {
                            status = "";
                        } else {
                            XmlNode statusNode = response.getChild("status");
                            status = statusNode.text;
                        }

                        // The check ignores case and looks only at the prefix, so "OK" and "ok:
                        // created" both count as success.
                        if (status.toLowerCase().startsWith("ok")) {
                            ServiceAuthorizer authorizer = new ServiceAuthorizer(CreateAccount.this);
                            // onResult passes on the real sign-in outcome; the complete listener
                            // below reports false, which sends onRegistrationFinished down its
                            // plain-close path.
                            authorizer.listener = new ServiceAuthorizer.Listener() {
                                @Override
                                public void onResult(boolean isauthorized) {
                                    onRegistrationFinished(isauthorized);
                                }

                                @Override
                                public void onCancelled() {

                                }
                            };
                            authorizer.setCompleteListener(new BaseActionBuilder.CompleteListener() {
                                @Override
                                public void onComplete() {
                                    onRegistrationFinished(false);
                                }
                            });
                            // Signs in with the exact email and password just registered, read
                            // from the formFields values filled by readTextFields.
                            authorizer.authorize(formFields.get(R.id.user_email).defaultValue,
                                    formFields.get(R.id.user_pwd).defaultValue,
                                    PressReaderApplication.instance.appInfo.serviceName, null);

                        } else {
                            // Any status without the "ok" prefix is shown to the user as the error
                            // text.
                            hideProgress();
                            showError(status);
                        }

                    }

                })
        );
    }

    @Override
    public final void onClose() {
        if (registrationObservable != null) {
            registrationObservable.unsubscribeOn(AndroidSchedulers.mainThread());
        }
        finish();
    }

    protected final void onRegistrationFinished(boolean isAuthorized) {

        GetIssuesResponse issuesResponse = getIntent().getParcelableExtra("get_issues_result");
        final boolean isAutoLogin = isAuthorized;
        hideProgress();

        // The order matters: the payment return wins, then a supplied get_issues_result, and only
        // then the confirmation UI.
        if (returnToPayment) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (issuesResponse != null) {
            finish();
            return;
        }

        // runOnUiThread runs the block right away on the UI thread or posts it there otherwise, so
        // dialogs and finish always run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAutoLogin) {
                    hideProgress();

                    // A downloaded confirmation page, when present, is shown in a web dialog that
                    // cannot be dismissed by tapping outside or pressing back.
                    if (OnlineResource.dialogs.getRegConfirmationFile().exists()) {
                        WebViewDialog webViewDialog = new WebViewDialog(CreateAccount.this,
                                OnlineResource.dialogs.getRegConfirmationFile().getAbsolutePath());
                        webViewDialog.setCanceledOnTouchOutside(false);
                        webViewDialog.setCancelable(false);
                        webViewDialog.options.showTitle = true;
                        webViewDialog.show();
                    } else {

                        final Intent mainIntent =
                                PressReaderApplication.instance.getSharedState().splashIntent();
                        // Cancelling the alert and pressing OK both go to the same place: start
                        // the splash intent, then close this screen.
                        new AlertDialog.Builder(CreateAccount.this).setMessage(
                                        PressReaderApplication.instance.getString(R.string.account_created))
                                .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface iDialog) {
                                iDialog.dismiss();
                                startActivity(mainIntent);
                                CreateAccount.this.finish();
                            }

                        })
                                .setPositiveButton(getString(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface iDialog, int iWhich) {
                                                iDialog.dismiss();
                                                startActivity(mainIntent);
                                                CreateAccount.this.finish();
                                            }

                                        }).show();
                    }
                } else {
                    // Without an automatic login the screen just closes, with no confirmation.
                    CreateAccount.this.finish();
                }
            }
        });
    }
}
