/*
 * A horizontal, centered row of plain views, one per page, colored as selected or other.
 * createDots rebuilds the whole row and marks one dot, and setCurrentItem later recolors the
 * existing dots so only the given position shows the selected color.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;

public class DotPager extends LinearLayout {

    private ArrayList<View> dots;

    public DotPager(Context context) {
        super(context);
    }

    public DotPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All dots share one LayoutParams, sized from resource dimensions, with 2-pixel side margins.
     * A size of 0 leaves an empty list, so setCurrentItem returns early afterwards, and a selected
     * value outside 0..size-1 highlights no dot.
     */
    public final void createDots(int size, int selected) {
        removeAllViews();
        dots = new ArrayList<View>();
        if (size == 0) {
            return;
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = this.getResources().getDimensionPixelOffset(R.dimen.pager_width);
        params.height = this.getResources().getDimensionPixelOffset(R.dimen.pager_height);
        params.leftMargin = 2;
        params.rightMargin = 2;

        for (int i = 0; i < size; i++) {
            View view = new View(getContext());
            view.setBackgroundResource(i == selected ? R.color.pager_selected : R.color.pager_other);
            view.setLayoutParams(params);
            dots.add(view);
            this.addView(view);
        }
        this.setGravity(Gravity.CENTER);
        this.setOrientation(HORIZONTAL);

        this.requestLayout();
    }

    /**
     * Ignored before createDots and for positions at or past the dot count; a negative position
     * clears every highlight.
     */
    public void setCurrentItem(int position) {
        if (dots == null || dots.size() == 0 || position >= dots.size()) {
            return;
        }
        int size = dots.size();
        int count = getChildCount();
        if (count == 0 || count < position) {
            return;
        }

        for (int i = 0; i < size; i++) {
            dots.get(i).setBackgroundResource(i == position ? R.color.pager_selected : R.color.pager_other);
        }
    }

}
