/*
 * Accordion list for the filter panel that relies on a LocalStoreMenuAdapter: after the base class
 * expands or collapses a group, the adapter rebinds that group's view, and when a rebuild arrives
 * with no selection, the first group that has items and whose type is not 1 is selected instead.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.evsanor.pressreader.android.view.AccortionListView;

public class LocalStoreFilterPanelAccordionListView extends AccortionListView {

    public LocalStoreFilterPanelAccordionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void setGroupExpanded(int groupPosition, View groupView,
            ListView list, boolean checked) {
        super.setGroupExpanded(groupPosition, groupView, list, checked);
        LocalStoreMenuAdapter adapter = (LocalStoreMenuAdapter)getAdapter();
        if (adapter != null) {
            adapter.bindGroupState(groupPosition, groupView, checked);
        }
    }

    @Override
    protected final void rebuild(int selectedPosition) {
        // If no group qualifies, the negative position is passed on unchanged.
        if (selectedPosition < 0) {
            LocalStoreMenuAdapter adapter = (LocalStoreMenuAdapter)getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    LocalStoreMenuAdapter.MenuGroup group = (LocalStoreMenuAdapter.MenuGroup)adapter.getGroup(i);
                    if (!group.items.isEmpty() && group.type != 1) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
        }
        super.rebuild(selectedPosition);
    }
}
