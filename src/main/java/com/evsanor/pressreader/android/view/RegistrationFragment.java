/*
 * Drives a multi-page account registration and subscription form held in a ViewFlipper, moving
 * page by page, validating each page, and copying widget values into a shared map of
 * RegistrationField entries keyed by view id. When the layout has a plan list page, subscription
 * plans are fetched in the background and shown there. An optional promo code can be checked
 * against the service, which may change the price summary and skip the credit card page. The final
 * step posts all collected field values as XML, then signs the new account in and shows a
 * confirmation. Navigation, summary refresh and network tasks all read and write the same fragment
 * fields, so the order of calls between them matters.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.ConnectionErrorDialog;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.XmlEscaper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.registration.PlanConfigLoader;
import com.evsanor.pressreader.android.registration.PromoBundle;
import com.evsanor.pressreader.android.registration.PromoBundleAdapter;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.SubscriptionPlanAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Fragment holding the registration wizard state; subclasses can override the public hooks such as
 * onViewInflated, isOnLastPage, getAgreementText, createPlanAdapter and signIn to change layout
 * details and behaviour.
 */
public class RegistrationFragment
    extends Fragment
{

    /**
     * Set from the billingInfoRequiredIfPriceZero element of a service response; when true, a
     * zero-priced promo bundle does not mark the promo as free.
     */
    boolean billingRequired;
    protected String subscriptionPlanId;
    /**
     * True when the chosen promo bundle costs zero and billing is not required; while set, page
     * moves jump over the credit card page and payment rows are hidden in the summary.
     */
    boolean promoFree;
    /**
     * The running register or promo-check task, kept so the progress dialog's cancel handler can
     * stop it.
     */
    AsyncTask<Void, Void, String> registrationTask;
    protected TextView cardNumberView;
    protected TextView cvvView;
    protected SparseArray<RegistrationField> fieldsById;
    protected boolean updateMode;
    protected RegistrationViewAnalyser analyser = new RegistrationViewAnalyser();
    protected int mode;
    protected ViewFlipper switcher;
    protected List<SubscriptionPlan> plans;
    private boolean plansLoaded;
    protected SubscriptionPlan selectedPlan;
    protected String paymentCardType;
    Spanned priceSummary;
    String planName;
    /**
     * Field definitions keyed by the id of the view that edits them; each entry's defaultValue
     * holds the last value read from that view and is what the summary shows and the request
     * sends.
     */
    protected final SparseArray<RegistrationField> registrationFields = new SparseArray();
    Spanned priceInfo;
    PromoBundle selectedProduct;
    protected View rootView;
    private PlansLoadTask planLoadTask;
    /**
     * Volatile because showProgress, hideProgress and onDetach can replace or clear it while a
     * background task is running.
     */
    private volatile Dialog progressDialog;

    /**
     * Mode 0 is the default until the fragment arguments supply another.
     */
    public RegistrationFragment() {
        mode = 0;
    }

    /**
     * Reads update mode, preselected plan id and mode from the arguments, inflates the wizard,
     * hides every navigation button until updateNavigationButtons decides, and wires the
     * listeners. The base field config is loaded before initViews, which may start plan loading or
     * set up navigation.
     */
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        Bundle bundle1 = getArguments();
        if (bundle1 != null) {
            updateMode = bundle1.getBoolean("update_mode", false);
            subscriptionPlanId = bundle1.getString("subscription_plan_id");
            mode = bundle1.getInt("mode", 0);
        }
        // Inflated with no parent; the view is returned from here and attached by the fragment
        // framework.
        rootView = layoutinflater.inflate(R.layout.registration_view, null);
        onViewInflated();
        switcher = (ViewFlipper)rootView.findViewById(R.id.registration_switcher);

        // All three buttons start hidden; updateNavigationButtons or showPlans later reveals the
        // ones that fit the current page.
        rootView.findViewById(R.id.registration_process_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);

        cardNumberView = (TextView)switcher.findViewById(R.id.payment_credit_card_number);
        cvvView = (TextView)switcher.findViewById(R.id.payment_credit_cvv);

        ListView listView = (ListView)rootView.findViewById(getPlanListViewId());
        if (listView != null) {
            // Tapping a plan both selects it and advances, but only if the current page passes
            // validation, the same as the Next button.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
                    selectedPlan = (SubscriptionPlan)adapterview.getAdapter().getItem(i);
                    if (RegistrationViewAnalyser.validateFlipper(getActivity(), rootView, switcher, registrationFields)) {
                        saveFieldValues();
                        showNextPage();
                    }
                }
            });
        }
        rootView.findViewById(R.id.registration_previous_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                showPreviousPage();
            }
        });
        rootView.findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                startRegistration();
            }
        });
        rootView.findViewById(R.id.registration_next_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (RegistrationViewAnalyser.validateFlipper(getActivity(), rootView, switcher, registrationFields)) {
                    saveFieldValues();
                    showNextPage();
                }
            }
        });

        // Despite the local name, this is the validate-promo button; the text watcher below
        // captures it to toggle its visibility.
        View divider = rootView.findViewById(R.id.registration_validate_promo_button);
        divider.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (RegistrationViewAnalyser.validateFlipper(getActivity(), rootView, switcher, registrationFields)) {
                    saveFieldValues();
                    validatePromoCode();
                }
            }
        });
        EditText editText = (EditText)rootView.findViewById(R.id.user_promo);
        if (editText != null) {
            // Shows the validate button while the promo field holds at least one character and
            // removes it from the layout when the field is empty.
            editText.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(Editable editable) {
                }

                public final void beforeTextChanged(CharSequence charsequence, int i1, int j1, int k1) {
                }

                public final void onTextChanged(CharSequence charsequence, int i1, int j1, int k1) {
                    if (charsequence.length() > 0) {
                        divider.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        divider.setVisibility(View.GONE);
                        return;
                    }
                }

            });
        }
        
        // Both email-preference checkboxes get a two-line HTML label: a title, a line break, then
        // a description wrapped in a font tag whose color is the formatted secondary text color
        // value.
        if (rootView.findViewById(R.id.user_email_promo) != null) {
        	((CheckBox) rootView.findViewById(R.id.user_email_promo)).setText(Html.fromHtml(String.format(Locale.US,
        			"%s<br/><font color=\"%s\">%s</font>",
        			getStringById(R.string.email_communication_promo),
        			getResources().getColor(android.R.color.secondary_text_dark),
        			getStringById(R.string.email_communication_promo_description))));
        }
        
        if (rootView.findViewById(R.id.user_email_service) != null) {
        	((CheckBox) rootView.findViewById(R.id.user_email_service)).setText(Html.fromHtml(String.format(Locale.US,
        			"%s<br/><font color=\"%s\">%s</font>",
        			getStringById(R.string.email_communication_account),
        			getResources().getColor(android.R.color.secondary_text_dark),
        			getStringById(R.string.email_communication_account_description))));
        }

        PlanConfigLoader.loadPlanConfig(registrationFields, R.raw.registration_config_base);
        initViews();
        return rootView;
    }

    /**
     * Lets the host handle Back: returns true after stepping back when the displayed page index is
     * above 0, and false on the first page so the caller can close the screen instead.
     */
    public final boolean goToPreviousPageIfPossible() {
        if (switcher.getDisplayedChild() > 0) {
            showPreviousPage();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Restores the selected plan and the displayed page saved by onSaveInstanceState, then
     * refreshes the summary so the restored page shows current values.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (bundle != null) {
            selectedPlan = (SubscriptionPlan)bundle.getParcelable("mPlan");
            switcher.setDisplayedChild(bundle.getInt("mSwitcherDisplayedChild"));
            updateSummary();
        }
    }

    public String getStringById(int resurceId) {
        return getString(resurceId);
    }


    /**
     * Returns 0 when the plan list id field is missing from the R class at runtime;
     * findViewById(0) then finds nothing, so hasPlanList reports false.
     */
    protected static int getPlanListViewId() {
        try {
            return R.id.reg_plan_list_view;
        } catch (NoSuchFieldError noSuchFieldError) {
            return 0;
        }
    }





    /**
     * Uses the same keys that onActivityCreated reads back.
     */
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable("mPlan", selectedPlan);
        bundle.putInt("mSwitcherDisplayedChild", switcher.getDisplayedChild());
        super.onSaveInstanceState(bundle);
    }

    /**
     * The registration task is created inside the dialog's finish callback, so it starts only once
     * that callback fires; a new task object is made each time because an AsyncTask can run only
     * once.
     */
    protected final void startRegistration() {
        ConnectionErrorDialog dialog = new ConnectionErrorDialog(getActivity());
        dialog.setFinishListener(new BaseActionBuilder.FinishListener() {
            public final void onFinish() {
                registrationTask = new RegistrationTask(false);
                registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
        dialog.execute();
    }

    /**
     * Always posted to the UI thread because the sign-in listener may call it from another thread.
     * A false result finishes the activity; a true one shows either the downloaded confirmation
     * page or a plain account-created alert.
     */
    public void onRegistrationResult(final boolean result) {
    	getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (!result) {
		            getActivity().finish();
		        } else {
		            hideProgress();
		            // When the confirmation HTML file is present, it is shown in a dialog that
		            // cannot be dismissed by Back or by touching outside, so the flow continues
		            // only from links inside the page.
		            if (OnlineResource.dialogs.getRegConfirmationFile().exists()) {
		                WebViewDialog webviewdialog = new WebViewDialog(getActivity(), OnlineResource.dialogs.getRegConfirmationFile().getAbsolutePath());
		                webviewdialog.setCanceledOnTouchOutside(false);
		                webviewdialog.setCancelable(false);
		                webviewdialog.controller.externalLinksEnabled = true;
		                webviewdialog.show();
		                return;
		            }
		            // Whether the user confirms or cancels the alert, both paths open the splash
		            // intent and finish this activity.
		            final Intent intent = PressReaderApplication.instance.getSharedState().splashIntent();
		            (new AlertDialog.Builder(getActivity())).setMessage(PressReaderApplication.instance.getString(R.string.account_created)).setCancelable(true).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
		                public final void onCancel(DialogInterface dialoginterface) {
		                    dialoginterface.dismiss();
		                    startActivity(intent);
		                    getActivity().finish();
		                }
		            }).setPositiveButton(getString(R.string.btn_ok), new android.content.DialogInterface.OnClickListener() {
		                public final void onClick(DialogInterface dialoginterface, int i) {
		                    dialoginterface.dismiss();
		                    startActivity(intent);
		                    getActivity().finish();
		                }
		            }).show();
		        }
			}
    	});
        
    }

    /**
     * Guard so a page revisit or a second initViews call does not refetch plans once showPlans has
     * run.
     */
    protected final void loadPlansIfNeeded() {
        if (!plansLoaded) {
            loadPlans();
        }
    }

    /**
     * Picks the stored country, or the mobile network country ISO code when the stored value has
     * none, and selects the first country whose ISO code or name matches it ignoring case. When
     * nothing matches, or the spinner is missing, the selection is left as it was.
     */
    protected final void selectCountrySpinner(int spinnerId, String storedValue) {
        String countryKey = RegistrationViewAnalyser.getSecondPart(storedValue);
        if (TextUtils.isEmpty(countryKey)) {
            countryKey = ((TelephonyManager)getActivity().getSystemService("phone")).getNetworkCountryIso();
        }
        List countries = RegistrationViewAnalyser.getCountries();
        for (int index = 0; index < countries.size(); index++) {
            Country country = (Country)countries.get(index);
            if (country.isoCode.equalsIgnoreCase(countryKey) || country.name.equalsIgnoreCase(countryKey)) {
                Spinner spinner = (Spinner)rootView.findViewById(spinnerId);
                if (spinner != null) {
                    spinner.setSelection(index);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Sets button visibility and keyboard for the displayed page. With 4 pages: pages 0 to 2 show
     * Next, page 3 shows Process and hides the keyboard. Previous is made visible on every page,
     * and update mode always shows Process.
     */
    protected final void updateNavigationButtons() {

        int pageCount = switcher.getChildCount();
        int currentPage = switcher.getDisplayedChild();
        View previousButton = rootView.findViewById(R.id.registration_previous_button);
        View nextButton = rootView.findViewById(R.id.registration_next_button);
        View processButton = rootView.findViewById(R.id.registration_process_button);
        View validatePromoButton = rootView.findViewById(R.id.registration_validate_promo_button);
        nextButton.setVisibility(View.INVISIBLE);
        processButton.setVisibility(View.GONE);
        validatePromoButton.setVisibility(View.GONE);
        EditText promoEdit = (EditText)rootView.findViewById(R.id.user_promo);
        // The validate-promo button appears only when the promo field is on the current page and
        // already holds text.
        if (promoEdit != null) {
            int promoVisibility;
            if (!hasViewWithId(R.id.user_promo) || promoEdit.getText().length() <= 0) {
                promoVisibility = View.GONE;
            } else {
                promoVisibility = View.VISIBLE;
            }
            validatePromoButton.setVisibility(promoVisibility);
        }
        previousButton.setVisibility(View.VISIBLE);
        if (currentPage < pageCount - 1) {
            nextButton.setVisibility(View.VISIBLE);
        }
        if (currentPage == pageCount - 1) {
            processButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            hideKeyboard();
        } else if (isOnLastPage()) {
            rootView.findViewById(R.id.registration_previous_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
            hideKeyboard();
        } else {
            // On an ordinary input page, keep the existing focus or fall back to the first
            // EditText among the page's direct children, then ask for the soft keyboard to be
            // shown.
            InputMethodManager inputmethodmanager = (InputMethodManager)getActivity().getSystemService("input_method");
            ViewGroup page = (ViewGroup)switcher.getCurrentView();
            ViewGroup pageContent = (ViewGroup)page.getChildAt(0);
            if (pageContent != null) {
                View focused = pageContent.findFocus();
                if (focused == null) {
                    for (int index = 0; index < pageContent.getChildCount(); index++) {
                        if (!(pageContent.getChildAt(index) instanceof EditText))
                            continue;
                        focused = pageContent.getChildAt(index);
                        break;
                    }

                }
                if (focused != null) {
                    focused.requestFocus();
                }
                inputmethodmanager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        if (updateMode) {
            processButton.setVisibility(View.VISIBLE);
        }
        // Reports the page index as a screen path, for example page 2 becomes
        // "/pressreader/register/page-2".
        PressReaderApplication.instance.getPaymentManager().trackScreen((new StringBuilder("/pressreader/register/page-")).append(currentPage).toString());
    }

    protected final boolean hasPlanList() {
        return hasViewWithId(getPlanListViewId());
    }

    /**
     * Checks only the views the analyser reports for the switcher's current page, so a field that
     * sits on another page gives false.
     */
    protected final boolean hasViewWithId(int id) {
        for (View view : RegistrationViewAnalyser.getCurrentViews(switcher)) {
            if (view.getId() == id)
                return true;
        }
        return false;
    }

    /**
     * Cancels any earlier load, then starts a fresh PlansLoadTask from the dialog's finish
     * callback; the retry button in PlansLoadTask comes back here.
     */
    private void loadPlans() {
        if (planLoadTask != null) {
            planLoadTask.cancel(true);
        }
        (new ConnectionErrorDialog(getActivity())).setFinishListener(new BaseActionBuilder.FinishListener() {
            public final void onFinish() {
                planLoadTask = new PlansLoadTask();
                planLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }).execute();
    }

    /**
     * Called only after at least one plan has loaded. The first plan is the default, then the list
     * is scanned and the last plan whose productId equals the requested subscriptionPlanId
     * replaces it. The summary footer is added after the adapter is set.
     */
    public void showPlans() {
        plansLoaded = true;
        updateNavigationButtons();
        selectedPlan = plans.get(0);
        SubscriptionPlan subscriptionplan;
        for (Iterator iterator = plans.iterator(); iterator.hasNext(); ) {
            subscriptionplan = (SubscriptionPlan) iterator.next();
            if (subscriptionplan.productId.equals(subscriptionPlanId)) {
                selectedPlan = subscriptionplan;
            }
        }
        ListView listView = (ListView) rootView.findViewById(getPlanListViewId());
        listView.setAdapter(createPlanAdapter(getActivity()));

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.registration_plan_summary, null);
        listView.addFooterView(view);
    }

    /**
     * Passes the application's service name and no extra options; results reach the authorizer's
     * listeners that RegistrationTask sets up.
     */
    public void signIn(ServiceAuthorizer authorizer, String userName, String password) {
        authorizer.authorize(userName, password, PressReaderApplication.instance.appInfo.serviceName, (Bundle) null);
    }

    /**
     * Reads every field from the current page only; a null read leaves the earlier value in place,
     * so values typed on other pages are kept.
     */
    protected final void saveFieldValues() {
        for (int j = 0; j < registrationFields.size(); j++) {
            RegistrationField registrationfield = registrationFields.valueAt(j);
            String value = registrationfield.readValue(switcher.getCurrentView());
            if (value != null) {
                registrationfield.defaultValue = value;
            }
        }

    }

    /**
     * Refreshes the current page from the stored field values. When no email is stored yet, for
     * example after a state restore, every field is first read from the whole flipper so the
     * summary has data.
     */
    public void updateSummary() {
        String s1 = ((RegistrationField) registrationFields.get(R.id.user_email)).defaultValue;
        if (TextUtils.isEmpty(s1)) {
            for (int i1 = 0; i1 < registrationFields.size(); i1++) {
                RegistrationField registrationfield = registrationFields.valueAt(i1);
                String s1_1 = registrationfield.readValue(switcher);
                if (s1_1 != null) {
                    registrationfield.defaultValue = s1_1;
                }
            }

        }
        // flag is true only on the summary page, found by the presence of the plan name view; the
        // summary-only copies below depend on it.
        boolean flag = switcher.getCurrentView().findViewById(R.id.summary_subscription_plan) != null;
        if (flag) {
            View view = switcher.getCurrentView();
            if (selectedPlan != null) {
                ((TextView)view.findViewById(R.id.summary_subscription_plan)).setText(selectedPlan.name);
                ((TextView)view.findViewById(R.id.summary_payment_amount)).setText(selectedPlan.price);
                ((TextView)view.findViewById(R.id.summary_total_amount)).setText(selectedPlan.additionalIssuePrice);
            }
            // Plan and price rows appear only when a plan is selected. The total row is also
            // hidden once a promo price info text exists, since that text then takes its place.
            int i = selectedPlan == null ? View.GONE : View.VISIBLE;
            ((View)view.findViewById(R.id.summary_subscription_plan).getParent()).setVisibility(i);
            ((View)view.findViewById(R.id.summary_payment_amount).getParent()).setVisibility(i);
            if (priceInfo != null) {
                i = View.GONE;
            }
            ((View)view.findViewById(R.id.summary_total_amount).getParent()).setVisibility(i);
        }
        if (flag && priceSummary != null) {
            ((TextView)switcher.getCurrentView().findViewById(R.id.summary_payment_amount)).setText(priceSummary);
        }
        if (flag) {
            TextView textview = (TextView)switcher.getCurrentView().findViewById(R.id.summary_subsciption_plan_info);
            CharSequence s;
            if (priceInfo != null) {
                s = priceInfo;
            } else {
                s = "";
            }
            textview.setText(s);
        }
        if (flag && planName != null) {
            ((TextView)switcher.getCurrentView().findViewById(R.id.summary_subscription_plan)).setText(planName);
        }
        // Each field is paired with its own view plus any summary or mirror views that show the
        // same value. The card type, expiry and country summary views are paired on any page,
        // while the rest are paired only on the summary page.
        for (int j = 0; j < registrationFields.size(); j++) {
            int k = registrationFields.keyAt(j);
            View view1 = switcher.getCurrentView().findViewById(k);
            Object obj;
            if (k == R.id.payment_credit_card_type) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_type)};
            } else if (k == R.id.payment_credit_card_expire_year) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_expire_year)};
            } else if (k == R.id.payment_credit_card_expire_month) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_expire_month)};
            } else if (k == R.id.user_credit_card_country) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_country), switcher.getCurrentView().findViewById(R.id.payment_credit_card_country)};
            } else if (flag && k == R.id.payment_credit_card_number) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_number)};
            } else if (flag && k == R.id.payment_credit_card_holder) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_holder)};
            } else if (flag && k == R.id.payment_credit_card_street) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_street)};
            } else if (flag && k == R.id.payment_credit_card_state) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_state)};
            } else if (flag && k == R.id.payment_credit_card_city) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_city)};
            } else if (flag && k == R.id.payment_credit_card_zip) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_zip)};
            } else if (flag && k == R.id.user_email) {
                obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_user_email)};
            } else if (flag && k == R.id.user_email_promo) {
            	obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_user_email_promo)};
            } else if (flag && k == R.id.user_email_service) {
            	obj = new View[]{view1, switcher.getCurrentView().findViewById(R.id.summary_user_email_service)};
            } else {
                obj = new View[]{view1};
            }
            String s2 = ((RegistrationField) registrationFields.get(k)).defaultValue;
            View aview[] = (View[]) obj;
            int i1 = aview.length;
          
            for (int j1 = 0; j1 < i1; j1++) {
                View view2 = aview[j1];
                // Views that are absent are skipped. A field with no stored value is skipped too,
                // except the user country, which still goes through so its spinner falls back to
                // the network country.
                if (view2 != null && (s2 != null || k == R.id.user_credit_card_country)) {
                    if (view2 instanceof EditText) {
                        RegistrationField registrationfield1 = (RegistrationField) registrationFields.get(k);
                        boolean flag1;
                        if (registrationfield1.viewId == R.id.payment_credit_card_number) {
                            flag1 = true;
                        } else {
                            flag1 = false;
                        }
                        boolean flag2;
                        if (registrationfield1.viewId == R.id.payment_credit_cvv) {
                            flag2 = true;
                        } else {
                            flag2 = false;
                        }
                        // In update mode the card number and CVV are never written back in full. A
                        // 16-digit value "1234567890123456" shows as "12**********3456", and a
                        // value shorter than 4 characters shows only the 10 stars.
                        if ((flag1 || flag2) && updateMode) {
                            if (flag1) {
                                String s3 = registrationfield1.defaultValue;
                                String s4 = "**********";
                                int k1 = s3.length();
                                int l1 = k1 - 4;
                                if (l1 >= 0) {
                                    s4 = (new StringBuilder()).append(s3.substring(0, 2)).append("**********").append(s3.substring(l1, k1)).toString();
                                }
                                cardNumberView.setText(s4);
                            } else {
                                cvvView.setText("***");
                            }
                            // Focus moves to the card holder field so the masked card fields are
                            // not focused for editing first.
                            rootView.findViewById(R.id.payment_credit_card_holder).requestFocus();
                        } else {
                            ((EditText)view2).setText(((RegistrationField)registrationFields.get(k)).defaultValue);
                        }
                    } else if (view2 instanceof Spinner) {
                        if (k == R.id.user_credit_card_country) {
                            selectCountrySpinner(R.id.user_credit_card_country, s2);
                        } else if (k == R.id.payment_credit_card_country) {
                            selectCountrySpinner(R.id.payment_credit_card_country, s2);
                        } else if (k == R.id.payment_credit_card_expire_year) {
                            Spinner spinner = (Spinner)rootView.findViewById(R.id.payment_credit_card_expire_year);
                            if (spinner != null && spinner.getAdapter() != null) {
                                spinner.setSelection(findSpinnerPosition(spinner, ((RegistrationField)registrationFields.get(k)).defaultValue), true);
                            }
                        } else if (k == R.id.payment_credit_card_expire_month) {
                            Spinner spinner1 = (Spinner)rootView.findViewById(R.id.payment_credit_card_expire_month);
                            if (spinner1 != null && spinner1.getAdapter() != null) {
                                // The month spinner is zero-based while the stored month is
                                // one-based, so "3" selects position 2; a value that does not
                                // parse falls back to 1 and selects the first month.
                                spinner1.setSelection(ParseUtils.parseIntOrDefault(((RegistrationField)registrationFields.get(k)).defaultValue, 1) - 1);
                            }
                        } else if (k == R.id.payment_credit_card_type) {
                            // The card type spinner is not selected here; its value is only kept
                            // in paymentCardType.
                            paymentCardType = ((RegistrationField)registrationFields.get(k)).defaultValue;
                        } else {
                            ((Spinner)view2).setSelection(findSpinnerPosition((Spinner)view2, ((RegistrationField)registrationFields.get(k)).defaultValue));
                        }
                    } else if (view2 instanceof CheckBox) {
                        ((CheckBox)view2).setChecked("1".equals(s2));
                    } else if (view2 instanceof TextView) {
                        ((View) view2.getParent()).setVisibility(View.VISIBLE);
                        // Summary rows with no value are hidden, and payment rows are hidden as
                        // well while the promo is free; a row is first made visible so a value
                        // that appears later brings it back.
                        if (ParseUtils.isBlank(s2) || promoFree && ((RegistrationField)registrationFields.get(k)).layoutId.contains("payment")) {
                            ((View)view2.getParent()).setVisibility(View.GONE);
                        } else if (k == R.id.payment_credit_card_expire_month) {
                        	
                            // Turns the stored one-based month into the locale's month name, for
                            // example "1" becomes the first entry of getMonths().
                            DateFormatSymbols dateformatsymbols = new DateFormatSymbols(Locale.getDefault());
                            ((TextView)view2).setText(dateformatsymbols.getMonths()[Integer.valueOf(s2).intValue() - 1]);
                        } else if (k == R.id.user_credit_card_country) {
                            // Shows only the text before the first ';' of the stored country
                            // value.
                            if (s2 != null && s2.length() != 0) {
                                ((TextView)view2).setText(s2.split(";")[0]);
                            }
                        } else if (k == R.id.user_email_promo || k == R.id.user_email_service) {
                        	((TextView) view2).setText("1".equals(s2) ? R.string.btn_yes : R.string.btn_no);
                        } else {
                        	((TextView)view2).setText(s2);
                        }
                    }
                }
            }

        }
    }

    /**
     * Matches by the items' toString text and returns 0 when nothing matches, so an unknown value
     * selects the first entry.
     */
    private static int findSpinnerPosition(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Fills the agreement text and the expiry, country and birth-year spinners, selects the
     * network country, then either starts plan loading or sets up the buttons for the first page.
     * The links in the agreement are clickable because of LinkMovementMethod.
     */
    public void initViews() {
        TextView agreementView = (TextView)rootView.findViewById(R.id.user_agree_text);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        String agreementText = getAgreementText();
        if (agreementText != null && agreementText.length() > 0) {
            agreementView.setText(Html.fromHtml(agreementText));
        } else {
            agreementView.setText("");
        }
        RegistrationViewAnalyser.populateExpirationSpinners(getActivity(), rootView, -1, -1);
        analyser.populateCountrySpinner(getActivity(), rootView, R.id.user_credit_card_country);
        RegistrationViewAnalyser.populateYearSpinner(getActivity(), rootView, ParseUtils.getResourceId("id", "date_of_birth"));
        selectCountrySpinner(R.id.user_credit_card_country, null);
        if (hasPlanList()) {
            loadPlansIfNeeded();
            return;
        } else {
            updateNavigationButtons();
            return;
        }
    }

    /**
     * Hook that treats a plan list page as the end of navigation; subclasses can replace the rule.
     */
    public boolean isOnLastPage() {
        return hasPlanList();
    }

    public String getAgreementText() {
        return getString(R.string.registration_agree_text);
    }

    public SubscriptionPlanAdapter createPlanAdapter(Activity activity) {
        return new SubscriptionPlanAdapter(activity, plans);
    }

    private void hideKeyboard() {
        ((InputMethodManager)getActivity().getSystemService("input_method")).hideSoftInputFromWindow(switcher.getWindowToken(), 0);
    }

    /**
     * Dismisses a progress dialog that hideProgress skipped because the activity was already
     * finishing.
     */
    @Override
    public void onDetach() {
	    if (progressDialog != null) {
	        progressDialog.dismiss();
	        progressDialog = null;
	    }
	
	    super.onDetach();
	}

    /**
     * Clears the previous promo result (selected bundle, free flag, price texts and plan name)
     * before any new check, so a cleared promo field restores normal pricing. Returns true only
     * when a check was started; an empty code clears the field error and returns false, and any
     * Error thrown returns false.
     */
    private boolean validatePromoCode() {
    	try {
	        if (hasViewWithId(R.id.user_promo)) {
	            EditText textview = (EditText) rootView.findViewById(R.id.user_promo);
	            String promo = textview.getText().toString().trim();
	            selectedProduct = null;
	            promoFree = false;
	            priceSummary = null;
	            priceInfo = null;
	            planName = null;
	            if (!TextUtils.isEmpty(promo)) {
	                ConnectionErrorDialog connectionerrordialog = new ConnectionErrorDialog(getActivity());
	                connectionerrordialog.setFinishListener(new BaseActionBuilder.FinishListener() {
	                    public final void onFinish() {
	                        registrationTask = new RegistrationTask(true);
	                        registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	                    }
	                }
	                );
	                connectionerrordialog.execute();
	                return true;
	            }
	            textview.setError(null);
	        }
    	} catch (Error e) {
    		return false;
    	}
        return false;
    }

    /**
     * Does nothing once the activity is gone or finishing. Any dialog already open is closed
     * first, so at most one is held in progressDialog.
     */
    protected final void showProgress() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            hideProgress();
            PressReaderApplication.instance.onBlockingOperationStarted();
            progressDialog = UiHelper.showProgressDialog(activity, "", getString(R.string.dlg_processing), true, true);
            // Cancelling the progress dialog stops the running registration task and closes the
            // whole screen.
            progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialoginterface) {
                    if (registrationTask != null) {
                        registrationTask.cancel(true);
                    }
                    activity.finish();
                }
            });
            // Consumes the one key code it checks by returning true; every other key is passed on
            // to the dialog.
            progressDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
                public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent) {
                    return  i == 84;
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Dismisses only while the activity is alive; otherwise the reference is kept for onDetach to
     * clear.
     */
    protected final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Safe to call from any thread since the alert is built on the UI thread; it is skipped when
     * the activity is gone or finishing.
     */
    protected final void showError(final String message) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    (new AlertDialog.Builder(activity)).setTitle(R.string.error_dialog_title).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.btn_ok), new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialoginterface, int i) {
                            dialoginterface.dismiss();
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * When a free promo lands the flipper on the card page, a second showNext skips it; from page
     * 1 with the card page at 2, the user arrives at page 3. The summary is refreshed before the
     * buttons.
     */
    public void showNextPage() {
        switcher.setInAnimation(getActivity(), R.anim.slide_left_in);
        switcher.setOutAnimation(getActivity(), R.anim.slide_left_out);
        switcher.showNext();
        if (isCreditCardPage() && promoFree) {
            switcher.showNext();
        }
        updateSummary();
        updateNavigationButtons();
    }

    /**
     * Mirrors showNextPage backwards, skipping the card page while the promo is free; it does not
     * refresh the summary.
     */
    public void showPreviousPage() {
        switcher.setInAnimation(getActivity(), R.anim.slide_right_in);
        switcher.setOutAnimation(getActivity(), R.anim.slide_right_out);
        switcher.showPrevious();
        if (isCreditCardPage() && promoFree) {
            switcher.showPrevious();
        }
        updateNavigationButtons();
    }

    /**
     * A page counts as the card page when it holds the card number field.
     */
    protected final boolean isCreditCardPage() {
        return switcher.getCurrentView().findViewById(R.id.payment_credit_card_number) != null;
    }

    // Hook for subclasses, called right after the layout is inflated.
    public void onViewInflated() {
    }

    /**
     * Loads subscription plans off the UI thread while the progress dialog is shown, retrying up
     * to 3 times while the list comes back empty.
     */
    private final class PlansLoadTask
        extends AsyncTask
    {

        private int attempts;

        protected final void onPreExecute() {
            showProgress();
            // The counter is reset before each run so the 3-attempt limit applies to this load.
            attempts = 0;
        }

        protected final Object doInBackground(Object aobj[]) {
            do {
                // Each attempt replaces the fragment's plans list, so the last result is what
                // onPostExecute sees.
                plans = SubscriptionPlan.loadPlans();
                attempts = attempts + 1;
            } while (plans.size() == 0 && attempts < 3);
            return null;
        }

        /**
         * Does nothing if the activity has gone. With plans it shows them; with none it offers
         * retry, which restarts loadPlans, and cancel, which closes the screen.
         */
        protected final void onPostExecute(Object obj) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                hideProgress();
                if (plans.size() > 0) {
                    showPlans();
                    return;
                } else {
                    (new AlertDialog.Builder(activity)).setMessage(getString(R.string.error_connection)).setCancelable(true).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialoginterface) {
                            activity.finish();
                        }
                    }).setPositiveButton(getString(R.string.btn_retry), new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialoginterface, int i) {
                            loadPlans();
                            dialoginterface.dismiss();
                        }
                    }).setNegativeButton(getString(R.string.btn_cancel), new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialoginterface, int i) {
                            activity.finish();
                        }
                    }).show();
                    return;
                }
            } else {
                return;
            }
        }

        private PlansLoadTask() {
            
        }

    }


    /**
     * Runs one service call, either a promo code check when promoMode is true or the account
     * registration, and handles the answer on the UI thread.
     */
    private final class RegistrationTask extends AsyncTask<Void, Void, String> {

        /**
         * Null unless the response carried the promo-free element; set to true only when that
         * element's text is exactly "1".
         */
        protected Boolean subscriptionFree;
        private String userEmail;
        protected boolean promoMode;
        /**
         * Filled lazily, one PromoBundle per productItem element; stays null when the response
         * lists none, which the promo path treats as a rejected code.
         */
        protected ArrayList<PromoBundle> products;
        public RegistrationTask(boolean promo) {
            super();
            promoMode = promo;
        }

        protected final void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return sendRequest();
        }
        /**
         * In promo mode: a promo-free answer moves to the next page, one bundle is applied
         * directly, several are offered in a list, and none means an error. In register mode, a
         * result starting with "ok" in any case starts sign-in; any other result is shown as an
         * error.
         */
        protected final void onPostExecute(final String result) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // An empty or null status becomes a fixed message so showError always has text.
            final String message = TextUtils.isEmpty(result) ? "cannot create subscription" : result;
            if (promoMode) {
                hideProgress();
                if (subscriptionFree != null) {
                    if (subscriptionFree.booleanValue()) {
                        showNextPage();
                    } else {
                        showNextPage();
                    }
                } else if (products != null) {
                    if (products.size() == 1) {
                        behaveOnProductSelect(products.get(0));
                    } else {
                        selectedProduct = null;
                        ListAdapter adapter = new PromoBundleAdapter(products);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PromoBundle bundle = products.get(which);
                                behaveOnProductSelect(bundle);
                                dialog.dismiss();
                            }
                        };
                        // Starts with no item checked (-1); picking an item applies that bundle
                        // and closes the dialog.
                        new AlertDialog.Builder(activity).setSingleChoiceItems(adapter, -1, listener).setTitle(getString(R.string.pref_subscriptions)).show();
                    }
                } else {
                    showError(getString(R.string.error_wrong_promo_code));
                    rootView.findViewById(R.id.user_promo).requestFocus();
                }
            } else {
                if (!message.toLowerCase().startsWith("ok")) {
                    hideProgress();
                    showError(message);
                    return;
                }
                
                // Sign-in success or failure goes to onRegistrationResult, and the complete
                // listener also reports false, which finishes the activity.
                ServiceAuthorizer authorizer = new ServiceAuthorizer(activity);
                authorizer.listener = new ServiceAuthorizer.Listener() {
                    
                    @Override
                    public void onResult(boolean flag) {
                        onRegistrationResult(flag);
                    }
                    
                    @Override
                    public void onCancelled() {
                    }
                };
                authorizer.setCompleteListener(
                    new BaseActionBuilder.CompleteListener() {
                        public final void onComplete() {
                            onRegistrationResult(false);
                        }
                    }
                );
                
                // Prefers the value sent as logon-name in sendRequest and falls back to the stored
                // email field when that is blank.
                String s1 = (userEmail == null || ParseUtils.isBlank(userEmail)) ? ((RegistrationField) registrationFields.get(R.id.user_email)).defaultValue : userEmail;
                
                signIn(authorizer,
                    s1,
                    ((RegistrationField) registrationFields.get(R.id.user_pwd)).defaultValue);
            }
        }

        /**
         * Applies the chosen bundle to the summary fields and moves on. A price of "0,00" becomes
         * "0.00" and parses to 0.0, which marks the promo free unless billing is required. A price
         * that does not parse keeps -1 and leaves promoFree unchanged.
         */
        private void behaveOnProductSelect(final PromoBundle productObject) {
            Double price = -1.0;
            String cleanProductPrice = productObject.adjustedPrice.replace(',', '.');
            try {
                price = Double.parseDouble(cleanProductPrice);
            } catch (Exception e) {
                AppLogger.instance.debug("RegistrationActivity :: ", "incorrect price format");
            }
            selectedProduct = productObject;
            
            // The bundle's description is used as the currency label when present, otherwise the
            // default currency symbol, and an empty string if both are missing.
            String currency = ParseUtils.isBlank(productObject.description) ? SubscriptionPlan.getCurrencySymbol() : productObject.description;
            if (currency == null) {
                currency = "";
            }
            priceSummary = Html.fromHtml(String.format("%s %s<sup>*</sup>", currency, productObject.adjustedPrice));
            priceInfo = Html.fromHtml(getString(R.string.registration_summary_price_info, currency, productObject.adjustedPrice, productObject.totalPrice));
            planName = productObject.title;
            
            if (price.doubleValue() == 0.0) { // free content
                promoFree = !billingRequired;
            }

            showNextPage();
        }
  
        
        /**
         * Builds the request body as an authentication element holding the selected plan id, every
         * field that has a value and an xmlId, and device data. The promo code is appended in
         * promo mode. Sends it and returns the status text, or the exception message on failure.
         */
        private String sendRequest() {
            final Holder<String> holder = new Holder<String>();
            
            String method = promoMode ? "check-promocode" : "register-account";
            HttpRequestHelper request = new HttpRequestHelper(method);
            request.strictService = false;
            
            StringBuilder authentication = new StringBuilder();
            if (selectedPlan != null) {
                authentication.append(String.format("<%1$s>%2$s</%1$s>",
            "product-id", selectedPlan.productId));
            }
            for (int i = 0; i < registrationFields.size(); i++) {
                RegistrationField registrationFieldObject = registrationFields.valueAt(i);
                // Only fields that hold a value and map to a non-blank XML element name are sent;
                // field values are escaped before they are placed in the XML.
                if (registrationFieldObject.defaultValue != null && !ParseUtils.isBlank(registrationFieldObject.xmlId)) {
                    if (registrationFieldObject.xmlId.equals("logon-name")) {
                        userEmail = registrationFieldObject.defaultValue; // remember user email for signIn
                    }
                    
                    authentication.append(String.format("<%1$s>%2$s</%1$s>", registrationFieldObject.xmlId, XmlEscaper.escape(registrationFieldObject.defaultValue)));
                }
            }                    
            
            authentication.append(String.format("<%1$s>%2$s</%1$s>",
                "device-username",
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey)));

            authentication.append(String.format("<%1$s>%2$s</%1$s>",
                "carrier-id",
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.networkOperator)));

            // Locale.US keeps the numeric client number formatted with plain digits whatever the
            // device locale.
            authentication.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>",
                    "client-number",
                    PressReaderApplication.instance.appInfo.deviceIdHashCode()));

            authentication.append(String.format("<%1$s>%2$s</%1$s>",
                    "activation-number",
                    ServiceRegistry.getDefault().activationNumber));
            
            // Tells the service which promo bundle was chosen when an earlier promo check offered
            // several.
            if (selectedProduct != null) {
               authentication.append(String.format("<%1$s>%2$s</%1$s>", "selected-promocode-product-id", selectedProduct.bundleId));
            }
            
    	    StringBuilder requestSb = new StringBuilder();
    	    requestSb.append(String.format("<%1$s>%2$s</%1$s>",
	            "authentication", authentication.toString()));
            if (promoMode) {
                String promoCode = registrationFields.get(R.id.user_promo).defaultValue;
        	    requestSb.append(String.format("<%1$s>%2$s</%1$s>",
        		            "promocode", promoCode != null ? XmlEscaper.escape(promoCode) : promoCode));
            }
            
            request.extraXml = requestSb.toString();
            
            // Each listener stores one part of the parsed response: the status in holder, and the
            // promo-free flag, billing requirement and product list on the task and fragment,
            // which onPostExecute then reads.
            request.responseElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
    			
    			@Override
    			public void end(String body) {
    				holder.value = body;
    			}
    		});
            request.responseElement.getChild("is-promo-code-subscription-free").setEndTextElementListener(new EndTextElementListener() {
    			
    			@Override
    			public void end(String body) {
    				subscriptionFree = !body.equals("1") ? false : true;
    			}
    		});
            request.responseElement.getChild("billingInfoRequiredIfPriceZero").setStartElementListener(new StartElementListener() {
    			
    			@Override
    			public void start(Attributes attrs) {
    				billingRequired = ParseUtils.parseBooleanOrFalse(attrs.getValue("value"));
    			}
    		});
            request.responseElement.getChild("productItem").setStartElementListener(new StartElementListener() {
    			
    			@Override
    			public void start(Attributes attrs) {
    				if (products == null) {
    					products = new ArrayList<PromoBundle>();
    				}
    				products.add(new PromoBundle(attrs.getValue("id"), attrs.getValue("name"), attrs.getValue("type"), attrs.getValue("price"), attrs.getValue("discount"), attrs.getValue("adjusted-price"), attrs.getValue("currency")));
    			}
    		});
            
            // A failed send returns the exception message, which the register path then shows as
            // an error because it does not start with "ok".
            try {
            	request.send(ServiceRegistry.getDefault());
            } catch (Exception e) {
            	e.printStackTrace();
			    return e.getMessage();
			}
            return holder.value;
        }
    }

}
