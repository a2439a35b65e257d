/*
 * Turns the expandable filter menu into a flat list with one row per group, each row showing only
 * the group's title. Tapping a row opens a dialog that lists that group's items. The dialog rows
 * are drawn by the inherited getChildView for the same group position, so they look like expanded
 * child rows. Tapping an item closes the dialog and then passes that item to the menu listener.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.ListLayout;

public abstract class LocalStoreListAdapter extends LocalStoreMenuAdapter implements ListAdapter {

    public LocalStoreListAdapter(Context context, ImageLoaderManager imageLoader, NewspaperFilter filter, LayoutMetrics settings) {
        super(context, imageLoader, filter, settings);
    }

    @Override
    public int getCount() {
        // Each row stands for one whole group, so the row count is the group count and the groups'
        // items never appear as rows here.
        return getGroupCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getGroupId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows inflate the same simple header layout, so a single view type lets any recycled
        // row be reused for any position.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        // Rows report themselves disabled to the list, so taps are handled by the click listener
        // set on each row view below rather than by the list's item-click handling.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MenuGroup group = (LocalStoreMenuAdapter.MenuGroup) getGroup(position);

        if (convertView == null) {
            // The layout is inflated without a parent, so the list's own layout parameters apply
            // when the row is attached.
            convertView = LayoutInflater.from(context).inflate(R.layout.local_store_menu_list_item_header_simple, null);
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setText(group.title);

        // The listener is set again on every bind, so a recycled row opens the dialog for the
        // group it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its list are created fresh on each tap, so they always reflect
                // the group's current items.
                ListLayout listView = new ListLayout(context, null);
                listView.setDividerHeight(0);
                listView.setFastScrollEnabled(true);
                final Dialog dialog = new Dialog(context);
                dialog.setTitle(group.title);
                BaseAdapter adapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return group.items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return group.items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(final int itemPosition, View convertView, ViewGroup parent) {
                        // The outer row position is used as the group position, so getChildView
                        // finds each item in the same group this dialog lists. getChildView sets
                        // its own click listener, and the next statement replaces it so that a tap
                        // also closes the dialog.
                        View itemView = LocalStoreListAdapter.this.getChildView(position, itemPosition, false, convertView, parent);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (listener != null) {
                                    // getItem here is the dialog adapter's method, so it returns
                                    // the tapped entry of group.items.
                                    listener.onItemClick((MenuItem2) getItem(itemPosition));
                                }
                            }
                        });
                        return itemView;
                    }
                };
                listView.setAdapter(adapter);
                dialog.setContentView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                dialog.show();
            }
        });

        return convertView;
    }
}
