/*
 * A dropdown row that inflates a title and a count text view and keeps a click listener for the
 * SearchView suggestion-click handler to run.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class SearchListItem extends LinearLayout implements ClickListenerProvider {
    public final TextView count;
    public final TextView title;
    /**
     * Kept apart from the View's own click listener; SearchLayout reads it through
     * getOnClickListener2 when the dropdown reports a suggestion click.
     */
    private OnClickListener clickListener;

    public SearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_list_item_light_noicon, this);
        this.title = (TextView) findViewById(R.id.title);
        this.count = (TextView) findViewById(R.id.count);
    }

    public void setOnClickListener2(OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public OnClickListener getOnClickListener2() {
        return this.clickListener;
    }
}
