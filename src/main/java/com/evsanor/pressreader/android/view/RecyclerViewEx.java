/*
 * A RecyclerView subclass with only the attribute constructor, so it can be inflated from layout
 * XML.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RecyclerViewEx extends RecyclerView {
    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
