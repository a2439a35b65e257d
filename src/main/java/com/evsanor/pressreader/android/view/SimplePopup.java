/*
 * A PopupWindow styled through the listPopupWindowStyle attribute. The second constructor also
 * sets the given content and a fixed size, and makes the window focusable so it can take key
 * input.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;

public final class SimplePopup extends PopupWindow {

    public SimplePopup(Context context) {
        super(context, null, R.attr.listPopupWindowStyle);
    }

    public SimplePopup(View content, int width, int height) {
        this(content.getContext());
        setContentView(content);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
    }
}
