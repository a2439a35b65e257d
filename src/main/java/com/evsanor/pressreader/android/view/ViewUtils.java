/*
 * Static view helpers. They tear down a view tree, turn the end of a pinch gesture into a click,
 * read the screen size and orientation, and measure a view's bounds relative to its window's
 * visible frame.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.evsanor.pressreader.android.PressReaderApplication;

public final class ViewUtils {

    /**
     * Recursively detaches background callbacks and removes child views
     *
     * @param view parent view
     */
    public static void unbindViews(View view) {
        // A null view is accepted and ignored, which also ends the recursion cleanly.
        if (view == null) return;

        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback stops the drawable from holding a reference back to the view.
            background.setCallback(null);
        }

        if (view instanceof AdapterView) {
            // AdapterView does not support removeAllViews, so its children are left to the
            // adapter.
            return; // children of adapter views are left untouched
        }
        if (view instanceof ViewGroup) {
            // Children are unbound before the parent removes them, so the whole subtree is cleared
            // depth-first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public static void installScaleClickListener(final View target) {
        final ScaleGestureDetector gestureDetector = new ScaleGestureDetector(
                target.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        super.onScaleEnd(detector);
                        try {
                            // Fires a click when the last reported scale factor is not shrinking
                            // (1.0 or more).
                            if (detector.getScaleFactor() >= 1) {
                                target.performClick();
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Any exception from the detector is logged, and the event is treated as
                // unhandled.
                try {
                    return super.onTouchEvent(event);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector, even single-finger ones, so it sees the
                // complete gesture.
                boolean result = gestureDetector.onTouchEvent(event);
                // Only multi-pointer events that are not cancellations return the detector's
                // result. Single touches return false, so the view's normal touch handling still
                // runs.
                if (event.getPointerCount() > 1) {
                    v.requestFocus();
                    if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                        return result;
                    }
                }
                return false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Pair<Integer, Integer> getScreenSize() {
        Display display = ((WindowManager) PressReaderApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        try {
            // If Display.getSize is missing, the error is caught and the deprecated width and
            // height getters are used instead.
            display.getSize(size);
        }
        catch (NoSuchMethodError e) {
            // Display.getSize is not available on older platforms
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return new Pair<Integer, Integer>(size.x, size.y);
    }

    public static int isLandscape() {
        Pair<Integer, Integer> size = getScreenSize();
        // Returns 1 or 0 rather than a boolean. For example, 1920x1080 gives 1, and a square
        // screen gives 0.
        return size.first > size.second ? 1 : 0;
    }

    public static void computeViewBounds(View view, Rect bounds, Rect visibleArea) {
        int[] viewCoords = new int[2];
        view.getLocationOnScreen(viewCoords);

        // visibleArea is an output too: it is filled with the window's visible frame.
        view.getWindowVisibleDisplayFrame(visibleArea);

        // Turns screen coordinates into frame-relative ones. A view at screen y=300 in a frame
        // whose top is 75 gets top=225.
        bounds.left = viewCoords[0] - visibleArea.left;
        bounds.top = viewCoords[1] - visibleArea.top;
        bounds.right = bounds.left + view.getWidth();
        bounds.bottom = bounds.top + view.getHeight();
    }
}
