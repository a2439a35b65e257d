/*
 * Holds one slider item view with its text label, its page and the page range that drives its
 * selection highlight.
 */
package com.evsanor.pressreader.android.pageslider;

import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.layout.Page;

public final class PageSliderItemView {

    public final View view;
    public final TextView textView;
    /**
     * Two page numbers, lower then upper, both inclusive; may be null.
     */
    private final int[] range;
    public Page item;
    boolean selected;

    /**
     * Labels as "Page <name>" when the section is empty or just the page number, else page number
     * and section, ordered by the issue's reading direction.
     */
    public PageSliderItemView(View vw, Page itm, int[] rng) {
        view = vw;
        textView = (TextView) vw.findViewById(R.id.text);

        item = itm;
        range = rng;
        String sectionName = item.sectionName;
        if (sectionName == null || sectionName.length() == 0 || sectionName.equals(String.valueOf(item.pageNumber))) {
            sectionName = PressReaderApplication.instance.getString(R.string.btn_page) + " " + item.pageName;
        } else {
            sectionName = !item.issue.reversed ? (item.pageNumber + " " + sectionName) : (sectionName + " " + item.pageNumber);
        }
        textView.setText(sectionName);
    }

    /**
     * Selects this item when currentItem's page number lies within range, so range 4..7 selects
     * pages 4 through 7; with no range the item stays deselected. Both the root view and the label
     * get the state, so each can change its look.
     */
    public final void updateSelection(Page currentItem) {
        selected = false;
        if (range != null) {
            selected = currentItem.pageNumber >= range[0] && currentItem.pageNumber <= range[1];
        }
        view.setSelected(selected);
        textView.setSelected(selected);
    }
}
