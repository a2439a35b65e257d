/*
 * Shows a dialog form for the card holder, number, CVV, expiry and billing address, fills it from
 * the incoming billing data, and submits it to the account. onCreate loads the base and package
 * registration configs into formFields, then fills the text fields, the country spinner and the
 * expiry spinners; the save button calls processPayment. processPayment validates the views
 * against formFields and requires a recognized card type. It then builds two things: a map of view
 * ids to values for the result, and a list of xmlId/value pairs that is sent to the server on a
 * background thread. Only a request that returns no errors sets the result and finishes.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.registration.PlanConfigLoader;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The card and billing address form behind PaymentConfirmation's billing row. It starts from the
 * "billing_info" it is given, checks the entries as the registration config says, saves them to
 * the account (update-account) and returns them as "billing_info" with result 1001.
 */
public class BillingInfo extends BaseActivity {
    /**
     * Form view ids in the order they are read and validated; each id also keys billingInfo.fields
     * and formFields.
     */
    private static final int[] FORM_IDS = {
            R.id.payment_credit_card_holder,
            R.id.payment_credit_card_number,
            R.id.payment_credit_cvv,
            R.id.payment_credit_card_expire_month,
            R.id.payment_credit_card_expire_year,
            R.id.payment_credit_card_street,
            R.id.payment_credit_card_city,
            R.id.payment_credit_card_state,
            R.id.payment_credit_card_zip
    };

    private RegistrationViewAnalyser.BillingInfoUiData billingInfo;
    private View form;
    private Spinner country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_info);
        setDialogTitle(getString(R.string.enter_billing_info));
        initToolbar((Toolbar) findViewById(R.id.toolbar));
        setupDialog();

        // Starting data; without the extra the form starts from an empty map.
        billingInfo = getIntent().getParcelableExtra("billing_info");
        if (billingInfo == null) {
            billingInfo = new RegistrationViewAnalyser.BillingInfoUiData(new HashMap<Integer, String>());
        }
        // The base config is loaded first, then the package's own registration_config, which is
        // looked up by name.
        PlanConfigLoader.loadPlanConfig(formFields, R.raw.registration_config_base);
        PlanConfigLoader.loadPlanConfig(formFields, getResources().getIdentifier("registration_config", "raw", getPackageName()));

        form = findViewById(R.id.billing_info_form);
        // Only EditText views that have a stored value are filled; the expiry spinners are set
        // further down.
        for (int id : FORM_IDS) {
            View view = form.findViewById(id);
            String value = billingInfo.fields.get(id);
            if (view instanceof EditText && value != null) {
                ((EditText) view).setText(value);
            }
        }
        // the card's country, kept under the id PaymentConfirmation reads
        country = (Spinner) form.findViewById(R.id.user_credit_card_country);
        new RegistrationViewAnalyser().populateCountrySpinner(this, form, R.id.user_credit_card_country);
        // The stored country has the form name;isoCode (see processPayment), so only the code is
        // taken; if none is stored, the device locale's country is used, e.g. a US locale gives
        // US.
        String code = RegistrationViewAnalyser.getSecondPart(billingInfo.fields.get(R.id.user_credit_card_country));
        if (ParseUtils.isBlank(code)) {
            code = Locale.getDefault().getCountry();
        }
        List<Country> countries = RegistrationViewAnalyser.getCountries();
        // The spinner index follows the getCountries order. The loop doesn't stop early, so if
        // several codes match, the last one is selected; with no match the selection is left
        // unchanged.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).isoCode.equalsIgnoreCase(code)) {
                country.setSelection(i);
            }
        }
        Calendar now = Calendar.getInstance();
        // Stored expiry values are used when present, otherwise the current year and month.
        // Calendar months are zero-based, so in March MONTH is 2 and the default month becomes 3.
        RegistrationViewAnalyser.populateExpirationSpinners(this, form,
                ParseUtils.parseIntOrDefault(billingInfo.fields.get(R.id.payment_credit_card_expire_year), now.get(Calendar.YEAR)),
                ParseUtils.parseIntOrDefault(billingInfo.fields.get(R.id.payment_credit_card_expire_month), now.get(Calendar.MONTH) + 1));

        findViewById(R.id.billing_info_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processPayment();
            }
        });
        updateWindowSize();
    }

    /**
     * Checks and saves the form
     */
    @Override
    protected void processPayment() {
        // validateViews returns false when any field breaks its config rules, and then nothing is
        // saved.
        if (!RegistrationViewAnalyser.validateViews(this, form, FORM_IDS, formFields)) {
            return;
        }
        EditText numberView = (EditText) form.findViewById(R.id.payment_credit_card_number);
        String cardType = RegistrationViewAnalyser.detectCardType(numberView.getText().toString());
        // A null type means the number matched no known card type; the error goes on the number
        // field and focus moves there.
        if (cardType == null) {
            RegistrationViewAnalyser.setFieldError(numberView, getString(R.string.error_credit_card_number_not_match));
            numberView.requestFocus();
            return;
        }

        // The values below are taken from each field's defaultValue after readTextFields has run
        // on the same ids.
        readTextFields(FORM_IDS);
        // Starting from a copy of the incoming fields keeps entries that are not on this form in
        // the result.
        final Map<Integer, String> values = new HashMap<>(billingInfo.fields);
        final List<Pair<String, String>> pairs = new ArrayList<>();
        for (int id : FORM_IDS) {
            RegistrationField field = formFields.get(id);
            if (field != null) {
                // Ids without a config field keep their incoming value and are not sent to the
                // server.
                values.put(id, field.defaultValue);
                pairs.add(new Pair<>(field.xmlId, field.defaultValue));
            }
        }
        values.put(R.id.payment_credit_card_type, cardType);
        Country selected = (Country) country.getSelectedItem();
        // The result stores name;isoCode under the card country id, while the server gets only the
        // isoCode under the payment country field's xmlId.
        values.put(R.id.user_credit_card_country, selected.name + ";" + selected.isoCode);
        RegistrationField countryField = formFields.get(R.id.payment_credit_card_country);
        if (countryField != null) {
            pairs.add(new Pair<>(countryField.xmlId, selected.isoCode));
        }
        RegistrationField typeField = formFields.get(R.id.payment_credit_card_type);
        if (typeField != null) {
            pairs.add(new Pair<>(typeField.xmlId, cardType));
        }

        showProgress();
        // Runs on the thread pool so it doesn't wait behind other AsyncTasks on the serial
        // executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    WebServiceApi.UpdateAccountResult result = WebServiceApi.updateAccount(pairs);
                    if (result.errors != null && !result.errors.isEmpty()) {
                        // Only the second part of the first error pair is shown.
                        return result.errors.get(0).second;
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure without a message shows the generic connection error.
                    return e.getMessage() != null ? e.getMessage() : getString(R.string.error_connection);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                // If the activity is closing, the outcome is dropped and no views or dialogs are
                // touched.
                if (isFinishing()) {
                    return;
                }
                hideProgress();
                if (error != null) {
                    showError(error);
                    return;
                }
                // Returns code 1001 with the merged values, which the caller reads under
                // billing_info.
                setResult(1001, new Intent().putExtra("billing_info", new RegistrationViewAnalyser.BillingInfoUiData(values)));
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
