/*
 * Horizontal issue list whose grid mode lets neighbouring items overlap through a negative
 * divider: the drawing order is reversed so earlier items paint over later ones, and touches are
 * resolved against narrowed hit rectangles. setViewMode switches the mode; outside grid mode both
 * overrides defer to HListViewEx.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.evsanor.pressreader.android.view.HListViewEx;

public class LocalStoreHorizontalListView  extends HListViewEx {

    private boolean gridMode;
    private int dividerInset;
    private final Rect hitRect = new Rect();

    public LocalStoreHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A transparent selector keeps the press highlight from drawing over the items.
        setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setViewMode(boolean gridMode, int dividerWidth, int inset) {
        this.gridMode = gridMode;
        dividerInset = inset;
        setDividerWidth(dividerWidth);
        setChildrenDrawingOrderEnabled(gridMode);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // With 4 children, i = 0 returns 3 and i = 3 returns 0, so child 0 is drawn last and lies
        // on top.
        return (gridMode && i >= 0) ? (childCount - i - 1) : super.getChildDrawingOrder(childCount, i);
    }

    @Override
    public final int pointToPosition(int x, int y) {
        int position = super.pointToPosition(x, y);
        if (gridMode && position >= 0 && getChildCount() > 1) {
            final Rect frame = hitRect;
            final int childCount = getChildCount();
            // Neighbours are tried before the base hit, each rect shrunk by |dividerInset| on both
            // sides (100..300 becomes 106..294 for an inset of 6) so overlapped edges do not
            // count; with no match the base position is returned.
            for (int i : new int[] { position - 1, position + 1, position }) {
                final int childIndex = i - mFirstPosition;
                if (childIndex >= 0 && childIndex < childCount) {
                    View child = getChildAt(childIndex);
                    if (child.getVisibility() == View.VISIBLE) {
                        child.getHitRect(frame);
                        frame.left += Math.abs(dividerInset);
                        frame.right -= Math.abs(dividerInset);
                        if (frame.contains(x, y)) {
                            return mFirstPosition + childIndex;
                        }
                    }
                }
            }
        }
        return position;
    }

}
