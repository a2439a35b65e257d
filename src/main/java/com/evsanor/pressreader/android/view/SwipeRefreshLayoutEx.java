/*
 * A SwipeRefreshLayout that stops intercepting a gesture once it has moved sideways from its down
 * point by more than the touch slop. Horizontal swipes then stay with the child views instead of
 * being taken as a pull to refresh. Up-and-down movement is still handled by the base class.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeRefreshLayoutEx extends SwipeRefreshLayout {
    /**
     * The system's scaled minimum drag distance, in pixels.
     */
    private int touchSlop;
    private float lastTouchX;

    public SwipeRefreshLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                final MotionEvent copyEvent = MotionEvent.obtain(ev);
                // Only the down point is stored. Moves are measured from it, not from the previous
                // move.
                lastTouchX = copyEvent.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean shouldFilterEvent = false;
                // For example, with a slop of 24 a down at x=100 and a move to x=130 gives 30,
                // which is more than 24, so the layout does not intercept.
                if (Math.abs(ev.getX() - lastTouchX) > touchSlop) {
                    shouldFilterEvent = true;
                }

                if (shouldFilterEvent) {
                    return false;
                }

                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
