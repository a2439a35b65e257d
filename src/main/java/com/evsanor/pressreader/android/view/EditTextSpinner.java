/*
 * A RelativeLayout that inflates an EditText and uses it as a dropdown. Clicking the text hides
 * the soft keyboard and shows a modal ListPopupWindow anchored to it, and choosing a row either
 * goes to externalItemClickListener or selects that row, then closes the popup. items must match
 * the popup adapter's rows: setSelection writes items.get(position).toString() into the EditText,
 * and getSelectedItem reads items at selectedPosition.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;

public class EditTextSpinner<T> extends RelativeLayout {

    private ListPopupWindow popupWindow;
    private EditText editText;
    private List<T> items;
    private AdapterView.OnItemClickListener externalItemClickListener;
    private int selectedPosition;

    public EditTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.edit_text_spinner, this);

        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAnchorView(findViewById(R.id.spinner_view));
        // Both casts happen before the multiplication, so the density is truncated first; at
        // density 1.5 this gives 200, which is raised to the 400 minimum, and at density 3 it
        // gives 600.
        int h = (int) 200 * (int) DisplayUtils.density;
        popupWindow.setHeight(h < 400 ? 400 : h);
        popupWindow.setModal(true);
        editText = (EditText) findViewById(R.id.spinner_view);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) PressReaderApplication.instance
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                int width = findViewById(R.id.spinner_view).getWidth();
                int id = getId();

                if (!DisplayUtils.isTablet()) {
                    // On non-tablets, these two field ids get a popup 1.6 times the anchor's
                    // width, truncated by the compound assignment; for example, 250 becomes 400.
                    if (ParseUtils.contains(id, R.id.user_credit_card_country,
                            R.id.payment_credit_card_expire_month)) {
                        width *= 1.6;
                    }
                }

                popupWindow.setWidth(width);
                popupWindow.show();

                // While the popup is showing, any layout change of the EditText dismisses and
                // reshows it, so it repositions against the moved anchor.
                editText.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom) {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow.show();
                        }

                    }
                });
            }
        });
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // When an external listener is set, it gets the click instead of the built-in
                // selection, so the text is not updated here.
                if (externalItemClickListener != null) {
                    externalItemClickListener.onItemClick(parent, v, position, id);
                }
                else {
                    setSelection(position);
                }
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Replaces the rows with a default adapter that renders black, end-ellipsized text; the
     * current selection and text are left unchanged.
     */
    public void setItems(ArrayList<T> objects) {
        items = objects;
        popupWindow.setAdapter(new ArrayAdapter<T>(PressReaderApplication.instance, android.R.layout.simple_list_item_1,
                objects) {

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.BLACK);
                view.setEllipsize(TextUtils.TruncateAt.END);
                return view;
            }
        });
    }

    /**
     * The caller must pass the same list the adapter shows; the first row is selected immediately.
     */
    public void setAdapter(ArrayAdapter<T> adapter, List<T> items) {
        popupWindow.setAdapter(adapter);
        this.items = items;
        setSelection(0);
    }

    /**
     * An out-of-range position falls back to row 0. With an empty list the fallback's get(0)
     * throws as well, and a null list throws before any catch applies.
     */
    public void setSelection(int position) {
        try {
            setItemText(position);
            selectedPosition = position;
        }
        catch (IndexOutOfBoundsException ex) {
            setItemText(0);
            selectedPosition = 0;
        }
    }

    public void setItemText(int position) {
        editText.setText(items.get(position).toString());
    }

    /**
     * items must already be set; the stored position is not rechecked against the list's current
     * size.
     */
    public T getSelectedItem() {
        return items.get(selectedPosition);
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }
}
