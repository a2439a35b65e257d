/*
 * A header row for the search list that inflates a header layout into itself and exposes its title
 * and divider views for callers to fill in.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class SearchHeaderListItem extends LinearLayout {

	public final TextView titleView;
    public final View dividerView;

    public SearchHeaderListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.menu_list_item_header_light, this);
        
        titleView = (TextView) findViewById(R.id.title);
        dividerView = findViewById(R.id.divider);
        
        // Disabled and not clickable, so the row does not react to taps like the item rows.
        setEnabled(false);
        setClickable(false);
    }
}
