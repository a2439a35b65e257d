/*
 * A Gallery subclass that shrinks each item with its distance from the center, draws the centered
 * item on top, and advances itself on a timer. autoScrollRunnable is posted to
 * MainHandlerHolder.mainHandler and sends a simulated D-pad key press every autoScrollInterval ms,
 * but skips the step if the user touched, tapped or flung within the last second. onFling also
 * sets the direction of later steps. setAdapter centers the selection and restarts the timer, and
 * onDetachedFromWindow cancels it. Taps and fast flings move through Gallery's hidden
 * scrollToChild, reached by reflection, and fall back to key presses when that call is
 * unavailable.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainHandlerHolder;

import java.lang.reflect.Method;

public class CarouselView extends Gallery {

    /**
     * onSingleTapUp subtracts the left and right content padding from the content view's width to
     * get the width used for hit testing; the content view found by getContentView must implement
     * this interface for that cast to succeed.
     */
    public interface CarouselItem {
        public Rect getContentPadding();
    }

    /**
     * Saved and restored around every static transformation; its matrix seeds the child's
     * transformation matrix before the scale is applied.
     */
    private final Camera camera = new Camera();
    /**
     * Static, so the interval in milliseconds is shared by every carousel instance.
     */
    private static long autoScrollInterval = 5000;
    private boolean autoScrollEnabled = true;

    /**
     * Stamped by touch, tap and fling; the timer skips a step while this is less than 1000 ms old.
     */
    private long lastInteractionTime;
    /**
     * Stays null when the reflective lookup fails, and is reset to null if a call through it
     * throws; moveToChild then falls back to key presses.
     */
    private Method scrollToChildMethod;
    /**
     * Set by onFling: a leftward or zero horizontal velocity (velocityX <= 0) makes later timer
     * steps press right, otherwise left.
     */
    private boolean scrollForward = true;
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public final void run() {
            // The context must be an Activity for this cast; returning here without rescheduling
            // ends the timer loop once the activity is finishing.
            if (((Activity) CarouselView.this.getContext()).isFinishing()) {
                return;
            }
            SpinnerAdapter adapter = CarouselView.this.getAdapter();
            // Needs at least two items and no interaction in the last second; when these fail, the
            // step is skipped, but the runnable still reposts itself below, so the loop keeps
            // running while auto-scroll is disabled.
            if (autoScrollEnabled && adapter != null && adapter.getCount() > 1
                    && Math.abs(lastInteractionTime - System.currentTimeMillis()) > 1000) {
                final int keyCode;
                if (scrollForward) {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
                else {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                }
                // Routing a synthetic key press through Gallery's own key handling moves the
                // selection by exactly one item, with its normal animation.
                CarouselView.this.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            }
            scheduleAutoScroll(autoScrollInterval);
        }
    };

    /**
     * Removing any pending copy first keeps at most one post of the runnable queued. Unlike
     * resetAutoScroll, this method posts even when autoScrollEnabled is false; the runnable checks
     * the flag itself.
     */
    public final void scheduleAutoScroll(long interval) {
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(autoScrollRunnable);
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.postDelayed(autoScrollRunnable, interval);
    }

    public void setAutoScrollEnabled(boolean enabled) {
        autoScrollEnabled = enabled;
    }

    /**
     * Always cancels the pending step; it reposts only when start is true and auto-scroll is
     * enabled.
     */
    public final void resetAutoScroll(boolean start) {
        MainHandlerHolder.initMainHandler();
        MainHandlerHolder.mainHandler.removeCallbacks(autoScrollRunnable);
        if (start && autoScrollEnabled) {
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(autoScrollRunnable, autoScrollInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        MainHandlerHolder.initMainHandler();
        // Cancelling here stops the main handler from running a runnable that refers to a detached
        // view.
        MainHandlerHolder.mainHandler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("rawtypes")
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSoundEffectsEnabled(false);
        // This makes Gallery consult getChildDrawingOrder, and the next line makes it call
        // getChildStaticTransformation for every child.
        setChildrenDrawingOrderEnabled(true);
        setStaticTransformationsEnabled(true);

        // Gallery's scrollToChild is hidden; reach it through reflection when available
        try {
            // Looks up the method on the direct superclass of the runtime class; any failure is
            // swallowed and leaves scrollToChildMethod null.
            Class sp = CarouselView.this.getClass().getSuperclass();
            scrollToChildMethod = sp.getDeclaredMethod("scrollToChild", int.class);
            if (scrollToChildMethod != null) {
                scrollToChildMethod.setAccessible(true);
            }
        }
        catch (Throwable t) {
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Stops the timer while the adapter is swapped; it is rescheduled at the end of this
        // method.
        resetAutoScroll(false);
        super.setAdapter(adapter);

        if (getAdapter() != null && getAdapter().getCount() > 0) {
            // Starts from the middle; for example, with 7 items the position is 3.
            int position = getAdapter().getCount() / 2;

            if (getAdapter().getCount() >= 3) {
                long id = getAdapter().getItemId(0);
                boolean continueSearch = true;

                // The search alternates outward, lower index first, and stops at the first item
                // whose id equals item 0's id. With ids [a,b,c,a,d,e] it starts at 3 and stops
                // there. With 5 distinct ids it checks 2,3,1,4 and then 0, which matches itself,
                // so the selection becomes 0.
                for (int idx = position, idx2 = position + 1; continueSearch
                        && (idx >= 0 || idx2 < getAdapter().getCount()); idx--, idx2++) {
                    if (idx >= 0 && getAdapter().getItemId(idx) == id) {
                        continueSearch = false;
                        position = idx;
                    }
                    if (continueSearch && idx2 < getAdapter().getCount() && getAdapter().getItemId(idx2) == id) {
                        continueSearch = false;
                        position = idx2;
                    }
                }
            }

            setSelection(position);
        }

        // Three separate relayouts are posted, at 500, 1000 and 2000 ms after the adapter is set.
        final int DELAYS[] = { 500, 1000, 2000 };

        Runnable onLoaded;
        for (int delay : DELAYS) {
            onLoaded = new Runnable() {
                @Override
                public final void run() {
                    requestLayout();
                }
            };
            postDelayed(onLoaded, delay);
        }

        scheduleAutoScroll(autoScrollInterval);
    }

    /**
     * The child's horizontal center in parent coordinates, truncated to int.
     */
    private static int getChildCenterX(View child) {
        return (int) (child.getLeft() + child.getWidth() / (double) 2);
    }

    private View getCenterView() {
        // The center of the area between the paddings; the <= comparison below lets a later child
        // win a tie.
        int parentCenterX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        View current = null;

        for (int idx = 0; idx < getChildCount(); idx++) {
            View view = getChildAt(idx);
            if (current == null || Math.abs(getChildCenterX(view) - parentCenterX) <= Math.abs(getChildCenterX(current)
                    - parentCenterX)) {
                current = view;
            }
        }

        return current;
    }

    /**
     * Returns the view itself when it is a CarouselItem, otherwise its R.id.viewItem descendant.
     * getChildStaticTransformation casts that view's layout params to RelativeLayout.LayoutParams.
     */
    private static View getContentView(View view) {
        return view instanceof CarouselItem ? view : view.findViewById(R.id.viewItem);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, android.view.animation.Transformation t) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getContentView(child).getLayoutParams();

        // Negative spacing of 46% of the content width makes neighbours overlap; for a width of
        // 300 the spacing is -138. It is reapplied on every transformation call.
        int xSpacing = (int) (-(params.width * 0.46f));
        setSpacing(xSpacing);

        int viewWidth = child.getWidth();
        int viewHeight = child.getHeight();
        int centerX = (int) (getRight() / (double) 2);
        int childCenterX = (int) (child.getLeft() + child.getWidth() / (double) 2);
        // The distance from the carousel center to the child's outer edge: its left edge for a
        // child at or left of center, its right edge for a child right of it.
        int spaceForTransform = childCenterX <= centerX ? centerX - child.getLeft() : child.getRight() - centerX;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        camera.save();

        final Matrix matrix = t.getMatrix();

        camera.getMatrix(matrix);

        // Each step away from the center shrinks the item by 0.9, down to a minimum scale of 0.1
        double ratio = 1;
        // The search starts at half the child's width and adds bands of width*0.9^idx/3. In the
        // band that contains the distance, the scale is interpolated linearly between 0.9^(idx-1)
        // at the band's start and 0.9^idx at its end. With a width of 300 and a distance of 150,
        // band 1 spans 150 to 240, delta is -90, and the ratio is 0.9+0.1*90/90 = 1.0. A distance
        // of 240 gives exactly 0.9.
        double widthFactor = 1.0f / 3.0f;
        int distance = spaceForTransform;
        double currentWidth = child.getWidth() / 2.0f;

        for (int idx = 1; idx < 100; idx++) {
            ratio = Math.pow(0.9f, idx);

            // The floor is reached at idx 22, where 0.9^22 ≈ 0.098 first drops below 0.1.
            if (ratio <= 0.1f) {
                ratio = 0.1f;
                break;
            }

            double prevRatio = Math.pow(0.9f, idx - 1);
            double transformWidth = child.getWidth() * ratio * widthFactor;
            currentWidth += transformWidth;

            if (distance > currentWidth) {
                continue;
            }

            double deltaWidth = distance - currentWidth;

            ratio += (prevRatio - ratio) * Math.abs(deltaWidth) / transformWidth;
            break;
        }

        // The scaled child is shifted toward the center by the width it lost; for a width of 300
        // at ratio 0.9 the shift is 30 px.
        float translateX = (float) (child.getWidth() * (1 - ratio));

        matrix.setScale((float) ratio, (float) ratio);

        // preTranslate moves the child's center to the origin so the scale happens around the
        // center, then postTranslate moves it back, adding the inward shift (negative for children
        // right of center).
        matrix.preTranslate(-viewWidth / 2.0f, -viewHeight / 2.0f);
        matrix.postTranslate(viewWidth / 2.0f + (childCenterX > centerX ? -translateX : translateX), viewHeight
                / 2.0f);

        camera.restore();
        child.invalidate();
        return true;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {

        // With fewer than 3 items the default order is used.
        if (getAdapter().getCount() < 3) {
            return super.getChildDrawingOrder(childCount, i);
        }

        int selected;

        // The middle slot is drawn last, so it sits on top. Slots up to it draw in order, and the
        // slots after it draw from the far end inward. With 5 children the order is 0,1,4,3,2;
        // with 4 it is 0,3,2,1.
        if (childCount % 2 == 1) {
            selected = childCount / 2;
        }
        else {
            selected = childCount / 2 - 1;
        }

        if (i == selected) {
            return childCount - 1;
        }
        else if (i <= selected) {
            return i;
        }
        else {
            return childCount - (i) - 1 + selected;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch re-enables auto-scroll and delays the next timer step by stamping the
        // interaction time.
        setAutoScrollEnabled(true);
        lastInteractionTime = System.currentTimeMillis();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        lastInteractionTime = System.currentTimeMillis();
        View centerChild = getCenterView();

        if (centerChild != null) {
            float x = event.getX();

            // A tap within half the visible content width of the center child clicks it. Otherwise
            // the bands, of width contentWidth*0.9^idx/3 and using the same decay as the scaling,
            // are walked outward up to 20 of them to choose the child idx steps away.
            double xDistCenter = Math.abs(getChildCenterX(centerChild) - x);

            View contentView = getContentView(centerChild);
            // The content view must implement CarouselItem here; padding is excluded so that only
            // the visible content counts.
            int contentWidth = contentView.getWidth() - ((CarouselItem) contentView).getContentPadding().left
                    - ((CarouselItem) contentView).getContentPadding().right;
            double allVisibleWidth = contentWidth / 2.0f;

            if (allVisibleWidth >= xDistCenter) {
                int position = getPositionForView(centerChild);
                this.performItemClick(centerChild, position, getItemIdAtPosition(position));
                return true;
            }

            int idx = 1;

            while (idx <= 20) {
                double currentVis = contentWidth * Math.pow(0.9f, idx) * (1.0f / 3);
                allVisibleWidth += currentVis;

                if (xDistCenter <= allVisibleWidth) {
                    // This is true when the tap lands at or right of the center child's center,
                    // which moves idx children toward higher indices.
                    boolean isLeftOfCenter = getChildCenterX(centerChild) <= x;
                    int childIndex = indexOfChild(centerChild) + (!isLeftOfCenter ? -idx : idx);

                    // Clamping keeps the target within the children currently attached.
                    if (childIndex < 0) {
                        childIndex = 0;
                    }
                    if (childIndex >= getChildCount()) {
                        childIndex = getChildCount() - 1;
                    }

                    moveToChild(childIndex);
                    break;
                }

                idx++;
            }

            // A tap beyond all 20 bands moves nothing, yet it is still reported as handled.
            return true;
        }

        return super.onSingleTapUp(event);
    }

    /**
     * Tries the reflected scrollToChild first. If that call throws, the method is dropped for
     * good, and the fallback moves only one step: right when the target index is greater than or
     * equal to the center child's index, left otherwise.
     */
    private void moveToChild(int childIndex) {
        if (scrollToChildMethod != null) {
            try {
                scrollToChildMethod.invoke(CarouselView.this, childIndex);
            }
            catch (Throwable e) {
                scrollToChildMethod = null;
                e.printStackTrace();
            }
        }

        if (scrollToChildMethod == null) {
            int myIdx = indexOfChild(getCenterView());
            if (childIndex >= myIdx) {
                CarouselView.this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
            else {
                CarouselView.this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            }
        }
        setAutoScrollEnabled(true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        lastInteractionTime = System.currentTimeMillis();
        // velocityX <= 0 means a leftward or zero fling, which moves forward (right) here and on
        // later timer steps.
        scrollForward = velocityX <= 0;

        View current = getCenterView();
        float flingVelocityX = Math.abs(velocityX);

        final float THRESHOLD = 1.5f;

        // A fling is fast when its speed exceeds 1.5 times the center child's width; for a width
        // of 300 the threshold is 450. A fast fling jumps two children when two exist on both
        // sides of the center, otherwise one. A slow fling moves one item by key press and
        // restarts the timer.
        if (current == null || (flingVelocityX > current.getWidth() * THRESHOLD)) {
            int myIdx = indexOfChild(getCenterView());
            int step = 1;
            if (myIdx - 2 >= 0 && myIdx + 2 < getChildCount()) {
                step = 2;
            }

            if (velocityX <= 0) {
                moveToChild(myIdx + step);
            }
            else {
                moveToChild(myIdx - step);
            }
        }
        else {
            if (velocityX <= 0) {
                CarouselView.this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
            else {
                CarouselView.this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            }

            scheduleAutoScroll(autoScrollInterval);
        }

        // Always returns true and never calls Gallery's own fling handling.
        return true;

    }
}
