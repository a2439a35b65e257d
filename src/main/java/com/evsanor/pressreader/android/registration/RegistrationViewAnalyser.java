/*
 * Checks registration and payment form views against a per-id RegistrationField config, shows
 * errors next to the failing fields, and fills the year, expiration and country pickers.
 * validateViews and validateFlipper only gather views, by id list or from the flipper's current
 * page, and share validateFields. That method keeps references to the password, confirmation,
 * email and card-type fields as it meets them, so the cross-field checks depend on view order.
 * Billing helpers turn field defaults into an id-to-value map, wrapped in a Parcelable, or into
 * pairs keyed by xmlId. Pickers are either platform Spinners or EditTextSpinners, and every branch
 * handles both.
 */
package com.evsanor.pressreader.android.registration;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.view.EditTextSpinner;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public final class RegistrationViewAnalyser {

    /**
     * Ids of the card and billing-address fields. buildBillingInfo appends three more ids to
     * these.
     */
    public static int[] PAYMENT_CARD_FIELD_IDS = {
            R.id.payment_credit_card_holder,
            R.id.payment_credit_card_number,
            R.id.payment_credit_cvv,
            R.id.payment_credit_card_expire_year,
            R.id.payment_credit_card_expire_month,
            R.id.payment_credit_card_street,
            R.id.payment_credit_card_city,
            R.id.payment_credit_card_state,
            R.id.payment_credit_card_zip,
            R.id.payment_credit_card_country
    };

    public static boolean validateViews(Activity activity, View root, int[] ids,
                                         SparseArray<RegistrationField> fieldsConfig) {
        final ArrayList<View> views = new ArrayList<>();
        for (int id : ids) {
            // Ids absent from the layout are skipped, so one id list can serve several layouts.
            final View view = root.findViewById(id);
            if (view != null) {
                views.add(view);
            }
        }
        return validateFields(activity, root, views, fieldsConfig);
    }

    public static boolean validateFlipper(Activity activity, View root, ViewFlipper movement,
                                          SparseArray<RegistrationField> fieldsConfig) {
        final ArrayList<View> views = getCurrentViews(movement);
        return validateFields(activity, root, views, fieldsConfig);
    }

    private static boolean validateFields(Activity activity, View root, ArrayList<View> views,
                                          SparseArray<RegistrationField> fieldsConfig) {
        boolean result = true;
        EditText pwd = null;
        EditText confirmPwd = null;
        EditText email = null;
        String cardType = null;

        for (View view : views) {
            int id = view.getId();
            RegistrationField fieldConf = fieldsConfig.get(id);
            // Views without a config entry are not validated at all, even if they are form fields.
            if (fieldConf == null) {
                continue;
            }

            if (id == R.id.user_pwd) {
                pwd = (EditText) root.findViewById(R.id.user_pwd);
            } else if (id == R.id.user_confrim_pwd) {
                confirmPwd = (EditText) root.findViewById(R.id.user_confrim_pwd);
            } else if (id == R.id.user_email) {
                email = (EditText) root.findViewById(R.id.user_email);
            } else if (id == R.id.payment_credit_card_type) {
                // The selected item is cast to String, so the card-type spinner's adapter must
                // hold strings.
                cardType = (String) ((Spinner) root.findViewById(R.id.payment_credit_card_type)).getSelectedItem();
            } else if (id == R.id.payment_credit_card_expire_month) {

                View yearView = root.findViewById(R.id.payment_credit_card_expire_year);
                int year;
                // A non-Spinner year view is cast to EditTextSpinner. In both cases the selected
                // item must parse as an integer year.
                if (yearView instanceof Spinner) {
                    Spinner yearSpinner = (Spinner) yearView;
                    year = Integer.parseInt(yearSpinner.getSelectedItem().toString());
                } else {
                    EditTextSpinner yearSpinner = (EditTextSpinner) yearView;
                    year = Integer.parseInt(yearSpinner.getSelectedItem().toString());
                }

                View monthView = root.findViewById(R.id.payment_credit_card_expire_month);
                int month;
                if (monthView instanceof Spinner) {
                    Spinner monthSpinner = (Spinner) monthView;
                    // For an ArrayAdapter the item id equals the position, so both branches yield
                    // a 0-based month, matching Calendar.MONTH.
                    month = (int) monthSpinner.getSelectedItemId();
                } else {
                    EditTextSpinner monthSpinner = (EditTextSpinner) monthView;
                    month = monthSpinner.getSelectedItemPosition();
                }

                Calendar c = Calendar.getInstance();
                View invalidExpDateErrorLabel = root.findViewById(R.id.invalid_expiration_date_error_label);
                // The card is rejected if its year is past, or if the year is current and the
                // current month index is greater. For example, current index 5 against selected
                // index 4 fails, while index 5 against 5 passes. The inline label is used when the
                // layout has one; otherwise an alert dialog is shown.
                if (c.get(Calendar.YEAR) > year || (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) > month)) {
                    if (invalidExpDateErrorLabel != null) {
                        ((TextView) invalidExpDateErrorLabel).setText(R.string.error_expiration_date);
                    } else {
                        PressReaderApplication.instance.getWidgetHelper().createAlertDialog(activity,
                                        PressReaderApplication.instance.getString(R.string.error_dialog_title),
                                        PressReaderApplication.instance.getString(R.string.error_expiration_date))
                                .show();
                    }
                    result = false;
                } else if (invalidExpDateErrorLabel != null) {
                    ((TextView) invalidExpDateErrorLabel).setText(null);
                }
            }

            int errorStringRes = fieldConf.errorStringResId;
            EditText editText;
            View requiredFieldView = root.findViewById(id);
            // The required check applies only to plain EditTexts and LabeledEditTextLayouts.
            // Spinners are never checked for emptiness here.
            if (fieldConf.required && (requiredFieldView instanceof EditText
                    || requiredFieldView instanceof LabeledEditTextLayout)) {
                if (requiredFieldView instanceof EditText) {
                    editText = (EditText) requiredFieldView;
                } else {
                    editText = ((LabeledEditTextLayout) requiredFieldView).getTextView();
                }

                String value = editText.getText().toString();
                boolean valid = true;
                // Hidden fields are never flagged, and a visible empty field gets the config's
                // error text or a generic required-field message.
                if (editText.getVisibility() == View.VISIBLE && TextUtils.isEmpty(value)) {
                    valid = false;
                    editText.requestFocus();
                    if (errorStringRes == 0) {
                        errorStringRes = R.string.error_empty_required;
                    }
                    setFieldError(editText, activity.getString(errorStringRes));
                } else {
                    setFieldError(editText, null);
                }
                if (!valid) {
                    result = false;
                }
            }

            if (email != null && !Pattern.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+", email.getText().toString()) && email.getVisibility() == View.VISIBLE) {
                String error = activity.getString(R.string.error_invalid_email);
                email.requestFocus();
                setFieldError(email, error);
                result = false;
            } else if (email != null) {
                setFieldError(email, null);
            }

            // The confirmation error is re-set on each later iteration once both password fields
            // have been seen, so it reflects their final comparison.
            if (pwd != null && confirmPwd != null) {
                boolean valid = true;
                if (!pwd.getText().toString().equals(confirmPwd.getText().toString())) {
                    valid = false;
                    confirmPwd.requestFocus();
                    String error = activity.getString(R.string.error_passwords_not_match);
                    setFieldError(confirmPwd, error);
                } else {
                    setFieldError(confirmPwd, null);
                }

                if (!valid) {
                    result = false;
                }
            }

            // The number is checked only if the card-type view came earlier in the views list;
            // otherwise cardType is still null and the check is skipped.
            if (id == R.id.payment_credit_card_number && cardType != null) {
                EditText cardNumber = (EditText) root.findViewById(R.id.payment_credit_card_number);
                String number = cardNumber.getText().toString();

                boolean matches = true;
                if ("Visa".equals(cardType)) {
                    matches = Pattern.matches("^4[0-9]{12}(?:[0-9]{3})?$", number);
                } else if ("MasterCard".equals(cardType)) {
                    matches = Pattern.matches("^5[1-5][0-9]{14}$", number);
                } else if ("Amex".equals(cardType)) {
                    matches = Pattern.matches("^3[47][0-9]{13}$", number);
                } else if ("Diners Club".equals(cardType)) {
                    matches = Pattern.matches("^3(?:0[0-5]|[68][0-9])[0-9]{11}$", number);
                } else if ("Discover".equals(cardType)) {
                    matches = Pattern.matches("^6(?:011|5[0-9]{2})[0-9]{12}$", number);
                } else if ("JCB".equals(cardType)) {
                    matches = Pattern.matches("^(?:2131|1800|35\\d{3})\\d{11}$", number);
                }

                if (!matches) {
                    String error = activity.getString(R.string.error_credit_card_number_not_match);
                    root.findViewById(R.id.payment_credit_card_number).requestFocus();
                    setFieldError(cardNumber, error);
                    result = false;
                } else {
                    setFieldError(cardNumber, null);
                }
            }
        }

        return result;
    }

    public static BillingInfoUiData buildBillingInfo(SparseArray<RegistrationField> paymentFields) {
        // Three extra slots hold the card type and both country ids. The payment country id is
        // already in the base list, but the map put just repeats the same value.
        int[] allIds = new int[PAYMENT_CARD_FIELD_IDS.length + 3];
        System.arraycopy(PAYMENT_CARD_FIELD_IDS, 0, allIds, 0, PAYMENT_CARD_FIELD_IDS.length);
        allIds[PAYMENT_CARD_FIELD_IDS.length] = R.id.payment_credit_card_type;
        allIds[PAYMENT_CARD_FIELD_IDS.length + 1] = R.id.payment_credit_card_country;
        allIds[PAYMENT_CARD_FIELD_IDS.length + 2] = R.id.user_credit_card_country;

        Map<Integer, String> result = new HashMap<>();
        // A null config gives an empty map rather than null.
        if (paymentFields == null) {
            return new BillingInfoUiData(result);
        }

        for (int id : allIds) {
            RegistrationField field = paymentFields.get(id);
            if (field != null) {
                result.put(id, field.defaultValue);
            }
        }
        return new BillingInfoUiData(result);
    }

    public static List<Pair<String, String>> getBillingPairs(SparseArray<RegistrationField> nativefields) {
        List<Pair<String, String>> result = new ArrayList<>();
        // SparseArray iterates in ascending key order. Only non-blank defaults become pairs, keyed
        // by the field's xmlId.
        for (int i = 0; i < nativefields.size(); i++) {
            RegistrationField field = nativefields.valueAt(i);
            if (!ParseUtils.isBlank(field.defaultValue)) {
                result.add(new Pair<>(field.xmlId, field.defaultValue));
            }
        }
        return result;
    }

    /**
     * A null error clears it. The error goes to a TextInputLayout parent, else to a
     * LabeledEditTextLayout grandparent, else to the EditText itself.
     */
    public static void setFieldError(EditText field, @Nullable String error) {
        ViewParent parent = field.getParent();
        if (parent instanceof TextInputLayout) {
            ((TextInputLayout) field.getParent()).setErrorEnabled(false);
            ((TextInputLayout) field.getParent()).setError(error);
        } else {
            // parent is used without a null check, so the field must be attached to a parent.
            if (parent.getParent() != null && parent.getParent() instanceof LabeledEditTextLayout) {
                ((LabeledEditTextLayout) parent.getParent()).setError(error);
            } else {
                field.setError(error);
            }
        }
    }

    public static void populateYearSpinner(Activity activity, View root, int spinnerId) {
        View yearView = root.findViewById(spinnerId);
        if (yearView != null && yearView instanceof Spinner) {
            Spinner spinner = (Spinner) yearView;

            // Lists 100 years in descending order from the current year: current, current minus 1,
            // down to current minus 99. Views that are not Spinners are left unchanged.
            final int minYearsDiff = 100;
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            ArrayList<Integer> yearList = new ArrayList<>();
            for (int i = 0; i < minYearsDiff; i++) {
                yearList.add(currentYear--);
            }
            ArrayAdapter<Integer> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, yearList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }

    /**
     * The prefixes 4, 51-55, 34/37, 300-305/36/38, 6011/65 and 2131/1800/35 don't overlap, so at
     * most one pattern matches. A Visa number has 13 or 16 digits, and JCB has 15 with 2131 or
     * 1800 and 16 with 35. Returns null for no match.
     */
    public static String detectCardType(String number) {
        if (Pattern.matches("^4[0-9]{12}(?:[0-9]{3})?$", number))
            return "Visa";
        if (Pattern.matches("^5[1-5][0-9]{14}$", number))
            return "MasterCard";
        if (Pattern.matches("^3[47][0-9]{13}$", number))
            return "Amex";
        if (Pattern.matches("^3(?:0[0-5]|[68][0-9])[0-9]{11}$", number))
            return "Diners Club";
        if (Pattern.matches("^6(?:011|5[0-9]{2})[0-9]{12}$", number))
            return "Discover";
        if (Pattern.matches("^(?:2131|1800|35\\d{3})\\d{11}$", number))
            return "JCB";

        return null;
    }

    public static ArrayList<View> getCurrentViews(ViewFlipper viewFlipper) {
        ArrayList<View> views = new ArrayList<>();
        try {
            // A ListView page is validated as a single view. Other pages are expected to wrap
            // their fields in a ViewGroup that is their first child.
            if (viewFlipper.getCurrentView() instanceof ListView) {
                views.add(viewFlipper.getCurrentView());
            } else {
                ViewGroup popupScrollView = (ViewGroup) ((ViewGroup) viewFlipper.getCurrentView()).getChildAt(0);
                for (int j = 0; j < popupScrollView.getChildCount(); j++) {
                    View view = popupScrollView.getChildAt(j);
                    views.add(view);
                }
            }
        } catch (Exception e) {
            // Any failure in the layout walk, such as a cast to ViewGroup, falls back to
            // validating the current page view alone.
            views.clear();
            views.add(viewFlipper.getCurrentView());
        }
        return views;
    }

    public static void populateExpirationSpinners(Activity activity, View root, int startYear, int startMonth) {
        final int minYearsDiff = 30;
        // years
        int startYearSelection = 0;
        ArrayList<Integer> yearsList = new ArrayList<Integer>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int index = 0;
        // Offers 30 years starting at the current year. The selection index is where startYear
        // falls, and it stays 0 when startYear is outside that range.
        for (int i = currentYear; i < currentYear + minYearsDiff; i++, index++) {
            yearsList.add(i);
            if (i == startYear)
                startYearSelection = index;
        }

        // month
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        ArrayList<String> monthsList = new ArrayList<String>();

        int monthNum = 1;
        // getMonths can include an empty trailing entry, which is skipped. monthNum advances only
        // for real months, so the labels run 01 to 12.
        for (String month : symbols.getMonths()) {
            if (TextUtils.isEmpty(month)) continue;

            try {
                // Locales whose month names are bare numbers get a name from the months resource
                // instead. Names that don't parse throw and are kept as they are.
                if (monthNum == Integer.parseInt(month.trim())) {
                    month = PressReaderApplication.instance.getResources().getStringArray(R.array.months)[monthNum - 1];
                }
            } catch (Throwable e) {
            }

            // Produces labels such as "03 - <month name>", so the position 0 to 11 is the 0-based
            // month that validation reads back.
            monthsList.add(String.format("%02d - %s", monthNum, month));
            monthNum++;
        }

        View yearView = root.findViewById(R.id.payment_credit_card_expire_year);
        if (yearView instanceof Spinner) {
            Spinner yearSpinner = (Spinner) yearView;

            ArrayAdapter<Integer> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, yearsList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            yearSpinner.setAdapter(adapter);

            // The selection uses an index into the year list, not the year value.
            yearSpinner.setSelection(startYearSelection);
        } else {
            EditTextSpinner yearSpinner = (EditTextSpinner) yearView;
            yearSpinner.setItems(yearsList);
            yearSpinner.setSelection(startYearSelection);
        }

        View monthView = root.findViewById(R.id.payment_credit_card_expire_month);
        if (monthView instanceof Spinner) {
            Spinner monthSpinner = (Spinner) monthView;

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, monthsList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(adapter);

            // startMonth is 1-based here, while the spinner positions are 0-based.
            monthSpinner.setSelection(startMonth - 1);
        } else {
            EditTextSpinner monthSpinner = (EditTextSpinner) monthView;
            monthSpinner.setItems(monthsList);
            monthSpinner.setSelection(startMonth - 1);
        }
    }

    public final void populateCountrySpinner(final Activity activity, View root, int id) {
        View spinner = root.findViewById(id);
        if (spinner == null) return;

        boolean isSpinner = spinner instanceof Spinner;
        // A Spinner that already has an adapter is left unchanged, so repeated calls keep the
        // user's selection.
        if (isSpinner && ((Spinner) root.findViewById(id)).getAdapter() != null) {
            return;
        }

        final List<Country> countries = getCountries();

        //noinspection unchecked
        ArrayAdapter<Country> adapter = new ArrayAdapter(activity, isSpinner ? android.R.layout.simple_spinner_item : android.R.layout.simple_list_item_1, countries) {
            private Country getCountryAt(int i) {
                return countries.get(i);
            }

            // Returns the Country object for the position, so callers reading the selected item
            // get a Country.
            @Override public final Object getItem(int position) {
                return getCountryAt(position);
            }

            @Override public final View getView(int position, View convertView, ViewGroup parent) {
                View  view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                // The label is set from the Country's name instead of the adapter's default text.
                tv.setText(getCountryAt(position).name);
                tv.setEllipsize(TextUtils.TruncateAt.END);

                return view;
            }

            @Override public final View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(getCountryAt(position).name);
                tv.setEllipsize(TextUtils.TruncateAt.END);

                return view;
            }
        };

        if (isSpinner) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) spinner).setAdapter(adapter);
        } else {
            ((EditTextSpinner) spinner).setAdapter(adapter, countries);
        }
    }

    /**
     * Builds one Country per ISO country code, passing the code as both string arguments, and
     * sorts the list by name with the default locale's collator.
     */
    public static List<Country> getCountries() {
        List<Country> result;

        String[] countries = Locale.getISOCountries();
        result = new ArrayList<>(countries.length);

        for (String code : countries) {
            result.add(new Country(-1L, code, code));
        }

        final Collator collator = Collator.getInstance();
        // SECONDARY strength compares base letters and accents but ignores case.
        collator.setStrength(Collator.SECONDARY);

        Collections.sort(result, new Comparator<Country>() {
            @Override public int compare(Country lhs, Country rhs) {
                return collator.compare(lhs.name, rhs.name);
            }
        });


        return result;
    }

    /**
     * For "x;y" returns "y". A value that is empty or has no ';' comes back unchanged.
     */
    public static String getSecondPart(String value) {
        if (TextUtils.isEmpty(value) || !value.contains(";")) return value;
        return value.split(";")[1];
    }

    /**
     * For "x;y" returns "x". A value that is empty or has no ';' comes back unchanged.
     */
    public static String getFirstPart(String val) {
        if (TextUtils.isEmpty(val) || !val.contains(";")) return val;
        return val.split(";")[0];
    }

     /**
      * Carries the field-id-to-value map from buildBillingInfo across a Parcel.
      */
     public static class BillingInfoUiData implements Parcelable {
        public Map<Integer, String> fields;

        public BillingInfoUiData(Map<Integer, String> fields) {
            this.fields = fields;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeMap(fields);
        }

        public static final Parcelable.Creator<BillingInfoUiData> CREATOR = new Parcelable.Creator<BillingInfoUiData>() {
            public BillingInfoUiData createFromParcel(Parcel in) {
                return fromParcel(in);
            }

            public BillingInfoUiData[] newArray(int size) {
                return new BillingInfoUiData[size];
            }
        };

        public static BillingInfoUiData fromParcel(Parcel parcel) {
            Map<Integer, String> fields = new HashMap<>();
            // The class loader only needs to resolve Integer keys and String values, which are
            // platform types.
            parcel.readMap(fields, HashMap.class.getClassLoader());
            return new BillingInfoUiData(fields);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
