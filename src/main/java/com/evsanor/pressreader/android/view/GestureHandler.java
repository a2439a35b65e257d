/*
 * Turns raw touch events into four overridable callbacks: tap, pinch, left swipe and right swipe,
 * all of which do nothing by default. Each event goes first to PinchState. Only when no pinch is
 * reported does it reach a GestureDetector, whose listener reports single taps and horizontal
 * flings. onTouch returns false, so the view's own touch handling still runs.
 */
package com.evsanor.pressreader.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureHandler implements View.OnTouchListener {

    private final PinchState pinch = new PinchState();
    private final GestureDetector detector = new GestureDetector(new GestureListener());

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        handled = pinch.check(motionEvent);

        // The move that completes a pinch is kept from the detector, so the same motion cannot
        // also count as a fling.
        if (!handled)
            detector.onTouchEvent(motionEvent);

        return false;
    }

    /**
     * Records the finger distance when a second finger lands and reports a pinch once that
     * distance has changed enough; startSpan -1 means there is no baseline.
     */
    private final class PinchState {

        int startSpan;
        boolean active;
        int pointerCount;

        final void reset() {
            active = false;
            startSpan = -1;
        }

        // Returns true when a two-finger pinch was recognized and reported.
        final boolean check(MotionEvent e) {
            pointerCount = e.getPointerCount();
            // getAction includes pointer index bits, so this matches only when the pointer at
            // index 1 goes down.
            if (e.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                if (pointerCount > 1) {
                    active = true;
                    startSpan = spanOf(e);
                }
                return false;
            }
            // Lifting the last finger clears the baseline, so the next gesture starts fresh.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                reset();
                return false;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                if (active && pointerCount > 1 && startSpan != -1) {
                    int span = spanOf(e);
                    // Example: fingers start 400 px apart and a move brings them to 520, so
                    // |400−520| = 120 > 100 and a pinch fires. Spreading and squeezing both count.
                    // The reset means the same gesture reports at most once until another
                    // second-finger down.
                    if (Math.abs(startSpan - span) > 100) {
                        reset();
                        onPinch();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Euclidean distance between pointers 0 and 1, truncated to int; offsets of 300 and 400
         * give 500.
         */
        int spanOf(MotionEvent e) {
            float x = e.getX(0) - e.getX(1);
            float y = e.getY(0) - e.getY(1);
            return (int) Math.sqrt(x * x + y * y);
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum fling distance in pixels and velocity in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null for some flings, so the catch logs such exceptions instead of letting
            // them escape the touch dispatch.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only flings that are more horizontal than vertical count. Example: dx −150, dy
                // 40 and vx −900 pass both thresholds and fire onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public void onTap() {
    }

    public void onPinch() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

}
