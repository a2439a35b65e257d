// Small working replacement for the horizontal list library's HListView (the library is not served): lays
// its adapter's views out side by side, from the first position, with a divider width between them (may be
// negative, to overlap), creating views as they scroll in and recycling those that scroll out. Written
// from the app's calls.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's HListView, this one has no header or footer views and handles no arrow
 * keys.
 */
public class HListView extends AbsHListView {
    private int dividerWidth;

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only spaces the items here; the library also draws its divider drawable in this gap.
     */
    public void setDividerWidth(int width) {
        dividerWidth = width;
        requestLayout();
        invalidate();
    }

    @Override
    public void setSelection(int position) {
        if (mAdapter == null || mItemCount == 0) {
            return;
        }
        recycleAllChildren();
        mFirstPosition = Math.max(0, Math.min(position, mItemCount - 1));
        // Where the first item now lies is unknown, only that it is far to the left.
        mFirstItemLeft = mFirstPosition == 0 ? getPaddingLeft() : Integer.MIN_VALUE / 2;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mItemCount > 0) {
            // As high as the first item.
            View child = obtainView(0);
            int padding = getPaddingTop() + getPaddingBottom();
            measureItem(child, heightMode == MeasureSpec.AT_MOST ? height - padding : 0);
            int childHeight = child.getMeasuredHeight() + padding;
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(childHeight, height) : childHeight;
            addToScrap(child);
        }
        setMeasuredDimension(width, height);
    }

    private void measureItem(View child, int availableHeight) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int heightSpec;
        if (lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (availableHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight,
                    lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int widthSpec;
        if (lp.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else if (lp.width == LayoutParams.MATCH_PARENT && availableWidth > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    /** Adds the item at position with its left edge at x (toRight) or its right edge at x. */
    private View addItem(int position, int x, boolean toRight) {
        View child = obtainView(position);
        addViewInLayout(child, toRight ? -1 : 0, child.getLayoutParams(), true);
        measureItem(child, getHeight() - getPaddingTop() - getPaddingBottom());
        int w = child.getMeasuredWidth();
        int left = toRight ? x : x - w;
        int top = getPaddingTop();
        child.layout(left, top, left + w, top + child.getMeasuredHeight());
        return child;
    }

    private void fillRight(int position, int left) {
        int end = getWidth() - getPaddingRight();
        while (left < end && position < mItemCount) {
            left = addItem(position, left, true).getRight() + dividerWidth;
            position++;
        }
    }

    private void fillLeft(int position, int right) {
        while (right > getPaddingLeft() && position >= 0) {
            right = addItem(position, right, false).getLeft() - dividerWidth;
            mFirstPosition = position;
            position--;
        }
    }

    private void offsetItems(int dx) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    /** Closes a gap at either end: the last item stops at the right edge, the first at the left. */
    private void correctGaps() {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int rightEdge = getWidth() - getPaddingRight();
        int lastRight = getChildAt(count - 1).getRight();
        if (mFirstPosition + count >= mItemCount && lastRight < rightEdge) {
            int shift = rightEdge - lastRight;
            if (mFirstPosition == 0) {
                shift = Math.min(shift, Math.max(0, getPaddingLeft() - getChildAt(0).getLeft()));
            }
            if (shift > 0) {
                offsetItems(shift);
                fillLeft(mFirstPosition - 1, getChildAt(0).getLeft() - dividerWidth);
            }
        }
        int firstLeft = getChildAt(0).getLeft();
        if (mFirstPosition == 0 && firstLeft > getPaddingLeft()) {
            offsetItems(getPaddingLeft() - firstLeft);
            fillRight(mFirstPosition + getChildCount(), getChildAt(getChildCount() - 1).getRight() + dividerWidth);
        }
    }

    @Override
    protected void layoutChildren() {
        if (mAdapter == null || mItemCount == 0) {
            recycleAllChildren();
            mFirstPosition = 0;
            mFirstItemLeft = getPaddingLeft();
            invalidate();
            return;
        }
        int left = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
        recycleAllChildren();
        if (mFirstPosition >= mItemCount) {
            mFirstPosition = mItemCount - 1;
        }
        fillRight(mFirstPosition, left);
        correctGaps();
        if (mFirstPosition == 0 && getChildCount() > 0) {
            mFirstItemLeft = getChildAt(0).getLeft();
        }
        invalidate();
    }

    @Override
    protected boolean trackMotionScroll(int deltaX) {
        int count = getChildCount();
        if (count == 0 || mItemCount == 0) {
            return true;
        }
        int limit = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 1);
        int dx = Math.max(-limit, Math.min(limit, deltaX));
        int firstLeft = getChildAt(0).getLeft();
        int lastRight = getChildAt(count - 1).getRight();
        if (dx > 0 && mFirstPosition == 0) {
            dx = Math.min(dx, Math.max(0, getPaddingLeft() - firstLeft));
        } else if (dx < 0 && mFirstPosition + count >= mItemCount) {
            dx = Math.max(dx, Math.min(0, getWidth() - getPaddingRight() - lastRight));
        }
        if (dx == 0) {
            return true;
        }
        offsetItems(dx);
        mFirstItemLeft += dx;
        int startPosition = mFirstPosition - 1;

        // Recycle the items that left the view (each one leaving on the left moves the first position).
        while (getChildCount() > 0 && getChildAt(0).getRight() <= getPaddingLeft()) {
            recycleChild(0);
            mFirstPosition++;
        }
        int rightEdge = getWidth() - getPaddingRight();
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= rightEdge) {
            recycleChild(getChildCount() - 1);
        }
        if (getChildCount() == 0) {
            if (dx < 0) {
                fillRight(mFirstPosition, lastRight + dx + dividerWidth);
            } else {
                fillLeft(startPosition, firstLeft + dx - dividerWidth);
            }
        }
        if (getChildCount() > 0) {
            fillRight(mFirstPosition + getChildCount(), getChildAt(getChildCount() - 1).getRight() + dividerWidth);
            fillLeft(mFirstPosition - 1, getChildAt(0).getLeft() - dividerWidth);
            correctGaps();
            if (mFirstPosition == 0) {
                mFirstItemLeft = getChildAt(0).getLeft();
            }
        }
        // No scroll listener is told here, unlike the library, which reports each move to its
        // OnScrollListener.
        onScrollChanged(0, 0, 0, 0);
        // No horizontal scroll range is computed from the items here as the library does, so the
        // woken scroll bars show nothing of the list's position.
        awakenScrollBars();
        invalidate();
        return dx != deltaX;
    }
}
