// Small working replacement for the horizontal list library's AbsHListView (the library is not served):
// the adapter and its recycled views, dragging and flinging the items sideways, the pressed-item selector
// and item clicks. Written from the app's calls; HListView places the items.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Lacks the library's choice modes, scroll listener, long clicks, edge glow and keyboard handling;
 * only taps, drags and flings are handled here.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};

    protected ListAdapter mAdapter;
    protected int mItemCount;
    /** Left edge of the adapter's first item: exact while it is shown, moved by each scroll after. */
    protected int mFirstItemLeft;

    private final SparseArray<ArrayList<View>> scrap = new SparseArray<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Re-reads the adapter's count here, where the library's onInvalidated sets the item
            // count to zero.
            onChanged();
        }
    };

    /**
     * Null until set here, so nothing is drawn; the library starts from the theme's list selector
     * and also draws it for the focused and selected item.
     */
    private Drawable selector;
    private final Rect selectorRect = new Rect();
    private View pressedChild;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;
    private int lastFlingX;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
    }

    /** Lays the items out again from the first position. */
    protected abstract void layoutChildren();

    /** Moves the items by deltaX (positive: to the right); true when an end of the list stopped it. */
    protected abstract boolean trackMotionScroll(int deltaX);

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(observer);
        }
        mAdapter = adapter;
        mItemCount = adapter != null ? adapter.getCount() : 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        scrap.clear();
        mFirstPosition = 0;
        mFirstItemLeft = getPaddingLeft();
        requestLayout();
        invalidate();
    }

    /** The view of the item at position, made from a recycled one of its type when there is one. */
    protected View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        ArrayList<View> views = type >= 0 ? scrap.get(type) : null;
        View convertView = views != null && !views.isEmpty() ? views.remove(views.size() - 1) : null;
        View child = mAdapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParams lp;
        if (params == null) {
            lp = (LayoutParams) generateDefaultLayoutParams();
        } else if (!(params instanceof LayoutParams)) {
            lp = (LayoutParams) generateLayoutParams(params);
        } else {
            lp = (LayoutParams) params;
        }
        lp.viewType = type;
        if (lp != params) {
            child.setLayoutParams(lp);
        }
        return child;
    }

    /** Removes the child at index and keeps it for reuse. */
    protected void recycleChild(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        if (child == pressedChild) {
            clearPressed();
        }
        addToScrap(child);
    }

    /** Keeps a view that is not shown for reuse by items of its type. */
    protected void addToScrap(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int type = params instanceof LayoutParams ? ((LayoutParams) params).viewType : -1;
        if (type >= 0) {
            ArrayList<View> views = scrap.get(type);
            if (views == null) {
                views = new ArrayList<>();
                scrap.put(type, views);
            }
            views.add(child);
        }
    }

    protected void recycleAllChildren() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycleChild(i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    public int pointToPosition(int x, int y) {
        Rect frame = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    public void setSelector(int resId) {
        setSelector(getContext().getDrawable(resId));
    }

    public void setSelector(Drawable drawable) {
        if (selector != null) {
            selector.setCallback(null);
            unscheduleDrawable(selector);
        }
        selector = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == selector || super.verifyDrawable(who);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (selector != null && pressedChild != null) {
            selectorRect.set(pressedChild.getLeft(), pressedChild.getTop(), pressedChild.getRight(), pressedChild.getBottom());
            selector.setBounds(selectorRect);
            selector.setState(PRESSED_STATE);
            selector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /** Opens the context menu of the item at (x, y); false when no item is there. */
    public boolean showContextMenu(float x, float y, int metaState) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // The library builds an item menu info with the position and id before showing the menu;
        // here the child's getContextMenuInfo is used, so a menu listener gets no position.
        return showContextMenuForChild(getChildAt(position - mFirstPosition));
    }

    @Override
    public boolean showContextMenu(float x, float y) {
        return showContextMenu(x, y, 0);
    }

    private void setPressedChild(View child) {
        clearPressed();
        pressedChild = child;
        if (child != null) {
            child.setPressed(true);
        }
        invalidate();
    }

    private void clearPressed() {
        if (pressedChild != null) {
            pressedChild.setPressed(false);
            pressedChild = null;
            invalidate();
        }
    }

    private void startDragging() {
        dragging = true;
        clearPressed();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDragging();
                    lastX = ev.getX();
                }
                return dragging;
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return isClickable() || isLongClickable();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (performButtonActionOnTouchDown(ev)) {
                    return true;
                }
                scroller.forceFinished(true);
                downX = lastX = x;
                int position = pointToPosition((int) x, (int) ev.getY());
                // The child is pressed at once on down here; the library waits for the tap timeout
                // before showing the press.
                setPressedChild(position != INVALID_POSITION && !dragging ? getChildAt(position - mFirstPosition) : null);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    startDragging();
                }
                if (dragging) {
                    int delta = (int) (x - lastX);
                    if (delta != 0) {
                        trackMotionScroll(delta);
                        lastX += delta;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        lastFlingX = 0;
                        scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                        postInvalidateOnAnimation();
                    }
                } else if (pressedChild != null && mAdapter != null) {
                    View child = pressedChild;
                    int position = mFirstPosition + indexOfChild(child);
                    clearPressed();
                    if (position >= mFirstPosition && position < mItemCount) {
                        performItemClick(child, position, mAdapter.getItemId(position));
                    }
                }
                endTouch();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            // Other pointers going down or up are ignored and x is always the first pointer's,
            // whereas the library follows the active pointer id.
            default:
                return true;
        }
    }

    private void endTouch() {
        dragging = false;
        clearPressed();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int delta = x - lastFlingX;
            lastFlingX = x;
            if (delta != 0 && trackMotionScroll(delta)) {
                scroller.forceFinished(true);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Layout parameters of an item: its size, and its view type for recycling. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        int viewType = -1;

        /** An item as wide as its content and height pixels high. */
        public LayoutParams(int height) {
            super(WRAP_CONTENT, height);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
