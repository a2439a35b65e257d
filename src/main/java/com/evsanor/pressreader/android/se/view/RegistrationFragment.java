/*
 * Specialises the shared registration screen for this app. For new accounts it adds an optional
 * bundle purchase view, plan selection, on-demand card type loading and labelling of optional
 * fields. In update mode it loads the stored profile, jumps to the page chosen by mode, and posts
 * only changed fields to the account service. Background work runs on the AsyncTask thread pool,
 * through Rx or an AsyncTask, and results are handled on the main thread, where views and the
 * shared registrationFields map are touched. stepHistory records modes to return to after a
 * successful save, so one save can lead to a further step before the activity finishes. Page
 * navigation wraps the base showNextPage and showPreviousPage to skip the card page for free plans
 * and the bundle page during updates.
 */
package com.evsanor.pressreader.android.se.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.SubscriptionPlanAdapter;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.se.GApp;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class RegistrationFragment extends com.evsanor.pressreader.android.view.RegistrationFragment {
    /**
     * Allowed card names from the web service. Null or empty means they still have to be fetched,
     * which loadCardTypes checks before each network call.
     */
    private List<String> creditCardTypes;
    /**
     * Bundle chosen in BundleView before an account exists. It is held until onRegistrationResult
     * reports success, then submitted and cleared together with pendingBundleItems.
     */
    private SubscriptionProduct pendingBundle;
    private List<Publication> pendingBundleItems;
    private BundleView bundleView;
    private EditText promoCodeField;
    private EditText subscriberIdField;
    private EditText subscriberPhoneField;
    /**
     * Modes to revisit after a successful update, taken last-in first-out. When it is empty, the
     * next successful save ends the activity with RESULT_OK.
     */
    private Deque<Integer> stepHistory = new LinkedList<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is created first; every lookup below searches within it or within
        // rootView.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The bundle list is looked up by resource name at runtime rather than through R, and it
        // may be absent. In that case bundleView stays null and none of the bundle callbacks are
        // attached.
        int bundleViewId = getResources().getIdentifier("reg_bundle_list", "id", getActivity().getPackageName());
        bundleView = (BundleView) view.findViewById(bundleViewId);

        if (bundleView != null) {
            bundleView.setBundleViewListener(new BundleView.BundleViewListener() {
                @Override
                public void onPromoInvalid() {
                    showError(getString(R.string.bundles_already_applied));
                }

                @Override
                public void onPurchase(SubscriptionProduct bundle, List<Publication> items) {
                    // Keeps the chosen bundle and continues registration. The purchase itself is
                    // submitted from onRegistrationResult once the account exists.
                    pendingBundle = bundle;
                    pendingBundleItems = items;

                    showNextPage();
                }

                @Override
                public void onPaymentRequired() {
                    showError(getString(R.string.error_request_access_result_102));
                }

                @Override
                public void onError() {
                    showError(getString(R.string.bundles_unknown_error));
                }

                @Override
                public void onSuccess() {
                    Toast.makeText(getActivity(), R.string.bundles_purchased, Toast.LENGTH_LONG).show();

                    // After a purchase, the app restarts from its splash intent once the user taps
                    // OK or cancels the dialog, and this screen is finished.
                    showAccountCreatedDialog(new Runnable() {
                        @Override
                        public void run() {
                            GApp app = (GApp) GApp.instance;
                            startActivity(app.getSharedState().splashIntent());
                            getActivity().finish();
                        }
                    });
                }
            });
        }

        // In update mode the stored profile is fetched on a pool thread and merged into the form.
        // The screen then moves to the page for the current mode, and the progress indicator stays
        // up until onCompleted.
        if (updateMode) {
            showProgress();

            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    // fieldsById keeps the values as the server returned them; the save handler
                    // compares against it so that only changed fields are posted.
                    fieldsById = WebServiceApi.getRegistrationProfile(ServiceRegistry.getDefault());

                    for (int i = 0; i < fieldsById.size(); i++) {
                        RegistrationField registrationField = fieldsById.valueAt(i);
                        RegistrationField currentField = registrationFields.get(registrationField.viewId);
                        // A server value only overwrites a local default when it is non-blank, so
                        // an empty stored value keeps whatever the form already had.
                        if (currentField != null && !ParseUtils.isBlank(registrationField.defaultValue)) {
                            currentField.defaultValue = registrationField.defaultValue;
                        }

                        // A field that depends on another also seeds that other field, but only
                        // when it is required and still blank. For example, if B depends on A, A
                        // is required and blank, and B's stored value is X, then A's default
                        // becomes X.
                        if (registrationField.dependsOnViewId != 0) {
                            RegistrationField dependsRegistrationField = registrationFields.get(registrationField.dependsOnViewId);
                            if (dependsRegistrationField.required && ParseUtils.isBlank(dependsRegistrationField.defaultValue)) {
                                dependsRegistrationField.defaultValue = registrationField.defaultValue;
                                System.out.println(":::::::::  " + dependsRegistrationField.xmlId + "   <<<<  " + dependsRegistrationField.defaultValue);
                            }
                        }

                    }

                    // Completion without onNext is the only signal; onCompleted then rearranges
                    // the views on the main thread.
                    subscriber.onCompleted();
                }
            })
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                @Override
                public void onCompleted() {
                    // Mode 0 edits the profile only, so the email, password, confirmation, logon
                    // name and agreement views are hidden. Each lookup is null-checked because the
                    // layout may lack that view.
                    if (mode == 0) {
                        View userEmail = rootView.findViewById(R.id.user_email);
                        View userEmailLabel = rootView.findViewById(R.id.user_email_label);
                        View userPwd = rootView.findViewById(R.id.user_pwd);
                        View userPwdLabel = rootView.findViewById(R.id.user_pwd_label);
                        View userPwdConfrim = rootView.findViewById(R.id.user_confrim_pwd);
                        View userPwdConfrimLabel = rootView.findViewById(R.id.user_confrim_pwd_label);
                        View userName = rootView.findViewById(ParseUtils.getResourceId("id", "logon_name"));
                        View userNameLabel = rootView.findViewById(ParseUtils.getResourceId("id", "logon_name_label"));
                        View userAgreeText = rootView.findViewById(R.id.user_agree_text);

                        if (userEmail != null) {
                            userEmail.setVisibility(View.GONE);
                        }
                        if (userEmailLabel != null) {
                            userEmailLabel.setVisibility(View.GONE);
                        }
                        if (userPwd != null) {
                            userPwd.setVisibility(View.GONE);
                        }
                        if (userPwdLabel != null) {
                            userPwdLabel.setVisibility(View.GONE);
                        }
                        if (userPwdConfrim != null) {
                            userPwdConfrim.setVisibility(View.GONE);
                        }
                        if (userPwdConfrimLabel != null) {
                            userPwdConfrimLabel.setVisibility(View.GONE);
                        }
                        if (userAgreeText != null) {
                            userAgreeText.setVisibility(View.GONE);
                        }
                        if (userName != null) {
                            userName.setVisibility(View.GONE);
                        }
                        if (userNameLabel != null) {
                            userNameLabel.setVisibility(View.GONE);
                        }
                    } else {
                        // Steps the switcher one page at a time until it shows the plan list in
                        // mode 2 or the card page in mode 1. The loop ends after as many steps as
                        // there are pages even if neither is found.
                        for (int i = 0; i < switcher.getChildCount(); i++) {
                            if ((hasViewWithId(getPlanListViewId()) && mode == 2)
                                    || (isCreditCardPage() && mode == 1)) {
                                updateSummary();
                                break;
                            }
                            switcher.showNext();
                        }
                        // Both navigation buttons are hidden so the user stays on this single page
                        // and saves with the process button.
                        rootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
                        if (hasPlanList()) {
                            loadPlansIfNeeded();
                        }
                    }
                    updateSummary();
                    hideProgress();
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onNext(Object o) {
                }
            });
        }

        rootView.findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update mode saves only differences from fieldsById; new accounts go through
                // startRegistration instead.
                if (updateMode) {
                    // The switcher's pages are validated first, and nothing is sent if validation
                    // fails.
                    if (RegistrationViewAnalyser.validateFlipper(getActivity(), rootView, switcher, registrationFields)) {
                        // saveFieldValues runs before the comparison, which reads each field's
                        // defaultValue.
                        saveFieldValues();

                        final List<Pair<String, String>> postValue = new ArrayList<Pair<String, String>>();
                        boolean billingInfoAdded = false;
                        boolean otherFieldsAdded = false;

                        // Only fields that also came back from the server and whose value differs
                        // are posted. The first changed billing field pulls in the whole billing
                        // group through collectBillingFields. Any other changed field, including a
                        // later billing one, is posted on its own and sets otherFieldsAdded.
                        for (int i = 0; i < registrationFields.size(); i++) {
                            RegistrationField field = registrationFields.valueAt(i);
                            RegistrationField dbField = fieldsById.get(field.viewId);
                            if (dbField != null) {
                                if (!field.defaultValue.equals(dbField.defaultValue)) {
                                    // Country values are compared by their second part only, so a
                                    // change that leaves that part equal is not posted.
                                    if ((field.viewId == R.id.payment_credit_card_country || field.viewId == R.id.user_credit_card_country)
                                            && RegistrationViewAnalyser.getSecondPart(field.defaultValue).equals(RegistrationViewAnalyser.getSecondPart(dbField.defaultValue)))
                                        continue;
                                    if (field.billingInfo && !billingInfoAdded) {
                                        postValue.addAll(RegistrationField.collectBillingFields(registrationFields));
                                        billingInfoAdded = true;
                                    } else {
                                        postValue.add(new Pair<String, String>(field.xmlId, field.defaultValue));
                                        otherFieldsAdded = true;
                                    }
                                }
                            }
                        }

                        // Effectively final copies of the flags so the AsyncTask below can read
                        // them.
                        final boolean billingInfoAddedFinal = billingInfoAdded;
                        final boolean otherFieldsAddedFinal = otherFieldsAdded;

                        // A plan is posted only when one is selected and its productId differs
                        // from subscriptionPlanId.
                        if (isPlanChanged()) {
                            postValue.add(new Pair<String, String>("product-id", selectedPlan.productId));
                            System.out.println("mCurrentSubscriptionPlan ::::: >>>> " + subscriptionPlanId);
                            System.out.println("product-id ::::: >>>> " + selectedPlan.productId);
                        }

                        new AsyncTask<Void, Void, WebServiceApi.UpdateAccountResult>() {
                            @Override
                            protected void onPreExecute() {
                                showProgress();
                            }

                            @Override
                            protected WebServiceApi.UpdateAccountResult doInBackground(Void... params) {
                                // Runs on the thread pool; the result is handled on the main
                                // thread in onPostExecute.
                                return WebServiceApi.updateAccount(postValue);
                            }

                            @Override
                            protected void onPostExecute(WebServiceApi.UpdateAccountResult result) {
                                List<Pair<Integer, String>> errors = result.errors;
                                String error = null;
                                // The card number is read from the form values; a 606 error only
                                // counts when billing data was posted together with a non-blank
                                // card number.
                                String ccNumber = registrationFields.get(R.id.payment_credit_card_number).defaultValue;
                                if (errors.size() > 0) {
                                    for (Pair<Integer, String> e : errors) {
                                        // Codes 606 to 608 are reported only when they match what
                                        // this request sent: 606 needs billing data and a card
                                        // number, 607 needs a changed plan, and 608 needs no other
                                        // changed fields. Otherwise those codes are ignored. Any
                                        // other code always becomes the error, and when several
                                        // apply, the last one wins.
                                        if (e.first >= 606 && e.first <= 608) {
                                            if (((e.first == 606 && billingInfoAddedFinal && !ParseUtils.isBlank(ccNumber))
                                                    || (e.first == 607 && isPlanChanged())
                                                    || (e.first == 608 && !otherFieldsAddedFinal))) {
                                                String es = e.second.toLowerCase();
                                                // On a plan change in mode 2, these three messages
                                                // (compared in lower case) drop the selection and
                                                // switch to mode 1 with 2 pushed on stepHistory. The
                                                // screen then jumps to the card page without showing
                                                // an error. After the card is saved, the success
                                                // branch pops 2 and returns to the plan list.
                                                if (mode == 2 && e.first == 607) {
                                                    if (es.equals("cannot create paid subscription")
                                                            || es.equals("credit card required")
                                                            || es.equals("subscription not created")) {
                                                        selectedPlan = null;
                                                        mode = 1;
                                                        stepHistory.addLast(2);
                                                        selectCurrentPlan();
                                                        for (int i = 0; i < switcher.getChildCount(); i++) {
                                                            if ((hasViewWithId(getPlanListViewId()) && mode == 2)
                                                                    || (isCreditCardPage() && mode == 1)) {
                                                                updateSummary();
                                                                break;
                                                            }
                                                            switcher.showNext();
                                                        }
                                                        rootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
                                                        rootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
                                                        hideProgress();
                                                        // Returns early so that neither an error nor the
                                                        // finishing logic runs for this response.
                                                        return;
                                                    }
                                                }
                                                error = e.second;
                                            }
                                        } else {
                                            error = e.second;
                                        }
                                    }
                                } else if (result.status != null && !"ok".equals(result.status.toLowerCase())) {
                                    error = result.status;
                                }

                                hideProgress();
                                if (error != null) {
                                    showError(error);
                                } else {
                                    // On success with an empty history the activity finishes with
                                    // RESULT_OK. Otherwise the most recently pushed mode is
                                    // restored and the switcher moves to that mode's page.
                                    if (stepHistory.size() == 0) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    } else {
                                        mode = stepHistory.pollLast();
                                        for (int i = 0; i < switcher.getChildCount(); i++) {
                                            if ((hasViewWithId(getPlanListViewId()) && mode == 2)
                                                    || (isCreditCardPage() && mode == 1)) {
                                                updateSummary();
                                                break;
                                            }
                                            switcher.showNext();
                                        }
                                        rootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
                                        rootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    startRegistration();
                }
            }

            // True only when a plan is selected and it differs from the account's current plan. It
            // decides both whether product-id is posted and whether a 607 error applies.
            private boolean isPlanChanged() {
                return selectedPlan != null && !selectedPlan.productId.equals(subscriptionPlanId);
            }
        });

        // The plan list, promo and print subscriber views may be absent from the layout, so each
        // is null-checked before use.
        ListView planList = (ListView) rootView.findViewById(getPlanListViewId());
        promoCodeField = (EditText) rootView.findViewById(R.id.user_promo);
        subscriberIdField = (EditText) rootView.findViewById(R.id.print_subscriber_id);
        subscriberPhoneField = (EditText) rootView.findViewById(R.id.print_subscriber_phone);
        if (planList != null) {
            planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The tapped row becomes selectedPlan; a null item leaves the views untouched.
                    selectedPlan = (SubscriptionPlan) adapterView.getAdapter().getItem(position);
                    if (selectedPlan == null) {
                        return;
                    }

                    // Print plans swap the promo field for the subscriber id field.
                    if (promoCodeField != null) {
                        promoCodeField.setVisibility(selectedPlan.isPrint ? View.GONE : View.VISIBLE);
                    }
                    if (subscriberIdField != null) {
                        subscriberIdField.setVisibility(selectedPlan.isPrint ? View.VISIBLE : View.GONE);
                    }
                    if (subscriberPhoneField != null) {
                        // The phone field shows only for print plans when the default service
                        // needsUpdate. Its hint is the service label, or the default hint when the
                        // label is blank.
                        Service service = ServiceRegistry.getDefault();
                        boolean serviceUpdate = service.needsUpdate;
                        String serviceLabel = service.label;

                        subscriberPhoneField.setVisibility(serviceUpdate && selectedPlan.isPrint ? View.VISIBLE : View.GONE);
                        subscriberPhoneField.setHint(ParseUtils.isBlank(serviceLabel) ? getString(R.string.print_subscriber_phone_hint) : serviceLabel);
                    }

                    setSelectedPlan(position);

                    // In mode 2 the next button is left as it is rather than revealed.
                    if (mode != 2) {
                        rootView.findViewById(R.id.registration_next_button).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Each listener checks both masked fields, so focusing either the card number or the CVV
        // clears any of the two that contains an asterisk.
        clearPlaceholderOnFocus(cardNumberView);
        clearPlaceholderOnFocus(cvvView);

        return view;
    }

    @Override
    public void onViewInflated() {
        // The stub becomes the bundle view or the plain plan list depending on the config's
        // bundlesSupport; the layout must be chosen before inflate.
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.subscriptions);
        boolean bundlesEnabled = ((AppConfig) GApp.instance.getAppConfig()).bundlesSupport;
        stub.setLayoutResource(bundlesEnabled
                ? R.layout.registration_bundle_view : R.layout.registration_subscription_list);

        // On tablets the plan list gets a 40dp margin on each side, for example 80 pixels at
        // density 2.0. The cast expects the stub's parent to give it FrameLayout parameters.
        if (!bundlesEnabled && DisplayUtils.isTablet()) {
            int padding = (int) (40 * DisplayUtils.density);

            ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) stub.getLayoutParams();
            layoutParams.topMargin = padding;
            layoutParams.leftMargin = padding;
            layoutParams.bottomMargin = padding;
            layoutParams.rightMargin = padding;

            stub.setLayoutParams(layoutParams);
        }

        stub.inflate();
    }

    /**
     * Marks the row at this position in the list adapter and redraws it. subscriptionAdapter is
     * set by createPlanAdapter, which has to run first.
     */
    protected void setSelectedPlan(int selectedPlan) {
        subscriptionAdapter.selectedPosition = selectedPlan;
        subscriptionAdapter.notifyDataSetChanged();
    }

    private com.evsanor.pressreader.android.se.registration.SubscriptionPlanListAdapter subscriptionAdapter;

    @Override
    public String getAgreementText() {
        // Puts the configured terms-of-use and privacy-policy URLs in place of the two fixed links
        // inside the agreement text.
        return getString(R.string.registration_agree_text)
                .replace("http://www.publisher.example/Content/terms_use.html", getString(R.string.terms_of_use_url))
                .replace("http://www.publisher.example/Content/priv_policy.html", getString(R.string.privacy_policy_url));
    }

    /**
     * Fills the card type spinner from creditCardTypes, so it is called only after loadCardTypes
     * has succeeded.
     */
    protected void setupCardTypeSpinner() {
        Spinner spinner = (Spinner) rootView.findViewById(R.id.payment_credit_card_type);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, creditCardTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(typeAdapter);

        // In update mode with a stored card type, the first entry that starts with it is selected.
        // For example, a stored AB selects the first of ABC and ABD.
        if (updateMode && paymentCardType != null) {
            for (int i = 0; i < spinner.getCount(); i++) {
                String value = spinner.getItemAtPosition(i).toString();
                if (value.startsWith(paymentCardType)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        // The card country spinner is filled after the base views exist. Then card types are
        // fetched if this page has the type spinner, and optional fields on the current page are
        // labelled.
        analyser.populateCountrySpinner(getActivity(), rootView, R.id.payment_credit_card_country);

        loadCardTypes();
        markOptionalFields();
    }

    @Override
    public void showNextPage() {
        // Advances at least once and keeps going while the new page is the card page for a free
        // plan, so free plans skip card entry.
        do {
            super.showNextPage();
        } while (shouldSkipPlanPage());

        // Update mode never shows the bundle page; it steps past it and refreshes the buttons and
        // summary.
        if (updateMode && switcher.getCurrentView() instanceof BundleView) {
            switcher.showNext();
            updateNavigationButtons();
            updateSummary();
        }
        // Any page change may reveal the card type spinner or the plan list, so both are loaded on
        // demand here.
        loadCardTypes();

        if (hasPlanList()) {
            loadPlansIfNeeded();
        }

        markOptionalFields();
    }

    @Override
    public void showPreviousPage() {
        // Going back from the first page finishes the activity; the base showPreviousPage still
        // runs afterwards.
        if (switcher.getDisplayedChild() == 0) {
            getActivity().finish();
        }

        super.showPreviousPage();

        if (updateMode && switcher.getCurrentView() instanceof BundleView) {
            switcher.showPrevious();
            updateNavigationButtons();
        }

        // The recursive call steps back over the card page for a free plan, mirroring the skip in
        // showNextPage.
        if (shouldSkipPlanPage()) {
            showPreviousPage();
            updateNavigationButtons();
        }

        // Once a plan is chosen, the next button stays visible on the way back.
        if (selectedPlan != null) {
            rootView.findViewById(R.id.registration_next_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * True on the card page when the selected plan is free and its parsed additional issue price
     * is not above zero. A free plan with a positive additional issue price still needs the card
     * page.
     */
    private boolean shouldSkipPlanPage() {
        return isCreditCardPage() && selectedPlan != null && selectedPlan.isFree()
                && !(selectedPlan.isFree() && SubscriptionPlan.parsePrice(selectedPlan.additionalIssuePrice) > 0);
    }

    @Override
    public boolean isOnLastPage() {
        // Any page holding a plan list or the bundle view counts as the last page.
        return hasPlanList() || switcher.getCurrentView() instanceof BundleView;
    }

    /**
     * Text containing an asterisk in either field is treated as a placeholder. It is cleared on
     * focus so the user types a fresh value rather than editing the mask.
     */
    private void clearPlaceholderOnFocus(TextView v) {
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (cardNumberView.getText().toString().contains("*")) {
                        cardNumberView.setText("");
                    }
                    if (cvvView.getText().toString().contains("*")) {
                        cvvView.setText("");
                    }

                }
            }
        });
    }

    /**
     * Appends the localized optional word to the hint or text of each view on the current page
     * whose field is not required. The page's first child is taken as the container of the field
     * views.
     */
    private void markOptionalFields() {
        ViewGroup page = (ViewGroup) switcher.getCurrentView();
        page = (ViewGroup) page.getChildAt(0);
        if (page == null) {
            return;
        }

        String optionalFieldTxt = GApp.instance.getResources().getString(R.string.optional);
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            RegistrationField field = registrationFields.get(v.getId());
            // Labels have no field of their own, so a TextView whose id name ends in _label is
            // mapped to the field named without that suffix.
            if (field == null && v instanceof TextView) {
                try {
                    String vName = v.getResources().getResourceName(v.getId());
                    // we check _label fields too.
                    if (vName.endsWith("_label")) {
                        vName = vName.substring(0, vName.indexOf("_label"));
                        field = registrationFields.get(ParseUtils.getResourceId("id", vName));
                    }
                } catch (Resources.NotFoundException ex) {
                    // A view with no resource name throws here; its field stays null, so the view
                    // is skipped.
                    ex.printStackTrace();
                }
            }

            if (field != null && !field.required) {
                if (v instanceof EditText) {
                    EditText editText = (EditText) v;
                    // The suffix check stops repeated calls, one per page change, from appending
                    // the word twice.
                    if (editText.getHint().toString().toLowerCase().endsWith(optionalFieldTxt.toLowerCase()))
                        continue;
                    editText.setHint(editText.getHint() + " " + optionalFieldTxt);
                } else if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    if (textView.getText().toString().toLowerCase().endsWith(optionalFieldTxt.toLowerCase()))
                        continue;
                    textView.setText(textView.getText() + " " + optionalFieldTxt);
                }
            }
        }
    }

    /**
     * Fetches allowed card types only when the current page has the type spinner and no list is
     * cached yet. On success the spinner is built. On failure a network error is shown and the
     * list stays unset, so the next page change tries again.
     */
    private void loadCardTypes() {
        if (hasViewWithId(R.id.payment_credit_card_type)
                && (creditCardTypes == null || creditCardTypes.size() == 0)) {
            showProgress();
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    try {
                        creditCardTypes = WebServiceApi.getAllowedCreditCards(ServiceRegistry.getDefault());
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        subscriber.onError(ex);
                        ex.printStackTrace();
                    }
                }
            })
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                @Override
                public void onCompleted() {
                    hideProgress();
                    updateNavigationButtons();
                    setupCardTypeSpinner();
                }

                @Override
                public void onError(Throwable throwable) {
                    hideProgress();
                    showError(getString(R.string.error_network_error));
                }

                @Override
                public void onNext(Object o) {
                }
            });
        }
    }

    @Override
    public void updateSummary() {
        super.updateSummary();
        // In update mode only the base summary is used; the copying below applies to new
        // registrations.
        if (updateMode) {
            return;
        }

        // For each field shown on the current page that depends on another field, that other
        // field's value is copied in. It goes into an empty EditText or into the card country
        // spinner. A text field the user has already filled is left alone.
        for (int i = 0; i < registrationFields.size(); i++) {
            int viewId = registrationFields.keyAt(i);
            View item = switcher.getCurrentView().findViewById(viewId);
            if (item != null) {
                int dependsOnViewId = registrationFields.get(viewId).dependsOnViewId;
                if (dependsOnViewId != 0) {
                    String value = registrationFields.get(dependsOnViewId).defaultValue;
                    if (item instanceof EditText) {
                        EditText editText = (EditText) item;
                        if (editText.getText().toString().isEmpty()) {
                            editText.setText(value);
                        }
                    } else if (item instanceof Spinner && viewId == R.id.payment_credit_card_country) {
                        selectCountrySpinner(R.id.payment_credit_card_country, value);
                    }
                }
            }
        }
    }

    @Override
    public void onRegistrationResult(final boolean successed) {
        final Activity activity = getActivity();
        // The work is posted to the UI thread because it touches views and dialogs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successed) {
                    // The pending bundle is purchased now that the account exists. The fields are
                    // then cleared so the purchase is submitted once, and this path returns
                    // without finishing the activity.
                    if (bundleView != null && pendingBundle != null) {
                        bundleView.submitPurchase(pendingBundle, pendingBundleItems, true);
                        pendingBundle = null;
                        pendingBundleItems = null;
                        return;
                    } else {
                        showAccountCreatedDialog(new Runnable() {
                            @Override
                            public void run() {
                                GApp app = (GApp) GApp.instance;
                                startActivity(app.getSharedState().splashIntent());
                                activity.finish();
                            }
                        });
                    }
                }

                activity.finish();
            }
        });
    }

    /**
     * Runs action once, whether the user taps OK or cancels the dialog.
     */
    protected void showAccountCreatedDialog(final Runnable action) {
        new AlertDialog.Builder(getActivity()).setMessage(GApp.instance.getString(R.string.account_created))
                .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                action.run();
            }
        }).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                action.run();
            }
        }).show();
    }

    @Override
    public String getStringById(int resId) {
        // Every string looked up through here has the fixed product name replaced by the
        // configured edition name.
        return getString(resId).replace("Newsstand.example", getString(R.string.smart_edition_name));
    }

    /**
     * After the base class shows the plans, the account's current plan is highlighted. In mode 2
     * the next button is hidden afterwards, even if selectCurrentPlan showed it.
     */
    @Override
    public void showPlans() {
        super.showPlans();
        selectCurrentPlan();

        if (mode == 2) {
            rootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selects the first plan whose productId equals subscriptionPlanId and shows the next button.
     * If none matches, the selection and the button are unchanged.
     */
    private void selectCurrentPlan() {
        for (int i = 0; i < plans.size(); i++) {
            if (plans.get(i).productId.equals(subscriptionPlanId)) {
                setSelectedPlan(i);
                rootView.findViewById(R.id.registration_next_button).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void signIn(ServiceAuthorizer authenticator, String logon, String password) {
        // Signs in with the device model and the default service's name passed along with the
        // credentials.
        authenticator.authorizeService(logon, password, GApp.instance.appInfo.model, ServiceRegistry.getDefault().name);
    }

    @Override
    public SubscriptionPlanAdapter createPlanAdapter(Activity activity) {
        // Plans are ordered with print plans first, and the adapter is kept in subscriptionAdapter
        // so setSelectedPlan can update it.
        return subscriptionAdapter = new com.evsanor.pressreader.android.se.registration.SubscriptionPlanListAdapter(activity, SubscriptionPlan.sortPrintFirst(plans));
    }
}
