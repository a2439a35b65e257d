/*
 * Describes one registration form field read from an XML element: the view that holds it, whether
 * it is required, its error string, the key it is sent under and whether it is billing data.
 * readValue turns whatever widget sits at viewId into a string, captureValue stores that string in
 * defaultValue, and collectBillingFields later gathers the stored values of billing fields. Values
 * must therefore be captured before they are collected.
 */
package com.evsanor.pressreader.android.registration;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.view.EditTextSpinner;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public final class RegistrationField {

    /**
     * Resource id resolved from the layout_id name, which layoutId keeps as text.
     */
    public int viewId;
    public int dependsOnViewId;
    public String layoutId;
    public String xmlId;
    public String defaultValue;
    public boolean required;
    public boolean billingInfo;
    /**
     * String resource resolved from error_str; the constructor treats 0 as not found.
     */
    int errorStringResId;
    private boolean hasDefaultValue;

    public RegistrationField(Element view) {
        final String viewId = view.getAttribute("layout_id");
        final String dependsOnViewId = view.getAttribute("depends_on");
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other value
        // makes the field required; billing_info likewise counts only as "true".
        final boolean optional = Boolean.parseBoolean(view.getAttribute("optional"));
        final String errorStr = view.getAttribute("error_str");
        final String xmlId = view.getAttribute("xml_id");
        final String defaultValue = view.getAttribute("default_value");
        final boolean billingInfo = Boolean.parseBoolean(view.getAttribute("billing_info"));

        final int viewResId = ParseUtils.getResourceId("id", viewId);
        final int errorStrResId = ParseUtils.getResourceId("string", errorStr);
        final boolean required = !optional;
        final int dependentViewResId = ParseUtils.getResourceId("id", dependsOnViewId);

        this.viewId = viewResId;
        this.layoutId = viewId;
        this.errorStringResId = errorStrResId;
        this.required = required;
        this.xmlId = xmlId;
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
            this.hasDefaultValue = true;
        }
        this.dependsOnViewId = dependentViewResId;
        this.billingInfo = billingInfo;

        // A required field without a resolvable error string is logged under its xml_id but is
        // still built.
        if (required && errorStrResId == 0) {
            AppLogger.instance.error("RegistrationFieldData", "Unknown error code for " + xmlId, null);
        }
    }

    /**
     * Overwrites defaultValue with the widget's current value, which may be null.
     */
    public void captureValue(View parent) {
        defaultValue = readValue(parent);
    }

    public String readValue(View parent) {
        final String value;
        final View view = parent.findViewById(this.viewId);
        // If no view has this id the result is null, which matches no branch below and yields
        // null.
        if (view instanceof EditText) {
            if (viewId == R.id.user_confrim_pwd) {
                // The password confirmation field yields no value.
                return null;
            }
            value = ((EditText) view).getText().toString();
        } else if (view instanceof Spinner) {
            if (viewId == R.id.user_credit_card_country || viewId == R.id.payment_credit_card_country) {
                Country item = (Country) ((Spinner) view).getSelectedItem();
                // Country pickers yield the name and ISO code joined by a semicolon.
                value = item.name + ";" + item.isoCode;
            } else if (viewId == R.id.payment_credit_card_expire_month) {
                // The selected item id plus one, so id 0 gives "1" and id 11 gives "12".
                value = String.valueOf((int) ((Spinner) view).getSelectedItemId() + 1);
            } else if (viewId == ParseUtils.getResourceId("id", "date_of_birth")) {
                // This spinner holds only a year, so "-01-01" is appended to form a full date.
                value = String.format("%s-01-01", ((Spinner) view).getSelectedItem().toString());
            } else {
                value = ((Spinner) view).getSelectedItem().toString();
            }
        } else if (view instanceof EditTextSpinner) {
            if (viewId == R.id.user_credit_card_country || viewId == R.id.payment_credit_card_country) {
                Country item = (Country) ((EditTextSpinner) view).getSelectedItem();
                value = item.name + ";" + item.isoCode;
            } else if (viewId == R.id.payment_credit_card_expire_month) {
                value = String.valueOf(((EditTextSpinner) view).getSelectedItemPosition() + 1);
            } else {
                value = ((EditTextSpinner) view).getSelectedItem().toString();
            }
        } else if (view instanceof CheckBox) {
        	// Checkboxes always yield "1" or "0", never null.
        	if(((CheckBox)view).isChecked()){
        		value = "1";
        	}
        	else {
        		value = "0";
        	}
        } else if (view instanceof RadioGroup) {
			// Yields null when no radio button is checked, as the id is -1.
			final int checkedId = ((RadioGroup) view).getCheckedRadioButtonId();
			value = checkedId == -1 ? null : (String) parent.findViewById(checkedId).getTag();
        } else if (view instanceof DatePicker) {
        	DatePicker dp = (DatePicker)view;
            // DatePicker months are zero-based, hence the +1; month and day are not zero-padded,
            // so single-digit values appear as one character.
            value = String.format("%s-%s-%s", dp.getYear(), dp.getMonth()+1, dp.getDayOfMonth());
		} else {
            value = null;
        }
        return value;
    }
    /**
     * Walks the array in index order, which for SparseArray is ascending key order, and pairs the
     * xmlId with the captured value of each billing field; an empty array gives an empty list.
     */
    public static List<Pair<String, String>> collectBillingFields(SparseArray<RegistrationField> fields) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

        for (int i = 0; i < fields.size(); i++) {
            RegistrationField field = fields.valueAt(i);
            if (field.billingInfo) {
                result.add(new  Pair<String, String>(field.xmlId, field.defaultValue));
            }
        }

        return result;
    }

}
