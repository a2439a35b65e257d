/*
 * An HListView that never shows context menus or performs a button action on touch down, and that
 * reports changes of a derived horizontal offset. onScrollChanged computes getAbsScrollX and calls
 * the registered HorizontalScrollListener only when the value differs from the last one reported,
 * which is cached in a.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.widget.HListView;

public class HListViewEx extends HListView {

    private HorizontalScrollListener scrollListener;
    /**
     * The last offset reported to the listener; it is null until the first report, so the first
     * scroll change always notifies.
     */
    private Integer a;

    public HListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(HorizontalScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Returning false here means long-pressing a child opens no context menu.
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            int absScrollX = getAbsScrollX();
            // Comparing the Integer with an int unboxes it, so this is a numeric comparison; if
            // the offset is unchanged, no callback is made.
            if (a == null || a != absScrollX) {
                a = absScrollX;
                scrollListener.onAbsScrollChanged();
            }
        }
    }

    /**
     * Both overrides (button action on touch down, context menu at a point) return false unconditionally.
     */
    @Override
    @TargetApi(14)
    protected final boolean performButtonActionOnTouchDown(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean showContextMenu(float x, float y, int position) {
        return false;
    }

    /**
     * Returns 0 with no children. When mFirstPosition is 0, it adds the first attached child's left edge to
     * scrollX; otherwise it adds mFirstItemLeft.
     */
    public int getAbsScrollX() {
        if (getChildCount() == 0) {
            return 0;
        }
        if (mFirstPosition == 0) {
            int distance = getScrollX();
            View child = getChildAt(0);
            return distance + child.getLeft();
        }
        else {
            return getScrollX() + mFirstItemLeft;
        }
    }

    /**
     * Called from onScrollChanged only when a listener is set and the offset has actually changed;
     * the new value is read back through getAbsScrollX.
     */
    public interface HorizontalScrollListener {
        void onAbsScrollChanged();
    }
}
