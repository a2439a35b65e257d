/*
 * Lays children out left to right, wrapping to a new row when the next child, with its margins and
 * the right padding, would pass the width. onMeasure and onLayout each run the same walk over the
 * children. The first walk computes the height, and the second places each child at its measured
 * size. The wrap rule in both methods must stay identical, or children end up in rows other than
 * the ones that were measured.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HorizontalFlowLayout extends RelativeLayout {

    public HorizontalFlowLayout(Context context) {

        super(context);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // RelativeLayout's own measuring sizes the children, which supplies the getMeasuredWidth
        // and getMeasuredHeight values read below. The size it sets is replaced at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width is always the full spec size, even for AT_MOST.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int currentX = getPaddingLeft();
        int currentY = getPaddingTop();
        // columnHeight holds the tallest margin-inclusive child in the current row. It carries
        // over from one child to the next and is added to currentY on a wrap.
        int marginLeft, marginRight, marginTop, marginBottom, columnHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            // GONE children take no space, but INVISIBLE ones still do.
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    marginLeft = params.leftMargin;
                    marginRight = params.rightMargin;
                    marginTop = params.topMargin;
                    marginBottom = params.bottomMargin;
                } else {
                    marginLeft = 0;
                    marginRight = 0;
                    marginTop = 0;
                    marginBottom = 0;
                }

                // Example: maxWidth 300, right padding 10, and a child 80 wide with margins of 5.
                // At currentX 190 the total is 190+90+10=290, so the child fits and currentX
                // becomes 280. The next such child gives 380 and wraps. A child wider than the row
                // always ends up alone on its row. On the very first child a wrap adds a height of
                // 0, so no empty row is created.
                if (currentX + (marginLeft + childWidth + marginRight) + getPaddingRight() > maxWidth) {
                    currentX = getPaddingLeft();
                    currentY = currentY + columnHeight;
                    columnHeight = marginTop + childHeight + marginBottom;
                } else {
                    columnHeight = Math.max(columnHeight, marginTop + childHeight + marginBottom);
                }
                currentX = currentX + marginLeft + childWidth + marginRight;
            }
        }
        // The height of the last row is added here because it is only counted into currentY on a
        // wrap.
        int newHeight = currentY + (columnHeight + getPaddingBottom());

        // With UNSPECIFIED the content height is used. With AT_MOST the content height is used if
        // it is smaller than the limit, otherwise the limit; for example, a 500 limit with content
        // 320 gives 320. With EXACTLY the spec size is used.
        int finalHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && newHeight < maxHeight) ? newHeight : maxHeight;
        setMeasuredDimension(maxWidth, finalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The walk uses r - l, the width actually given, as the wrap limit instead of the spec
        // size.
        int currentX = getPaddingLeft();
        int currentY = getPaddingTop();
        int marginLeft, marginRight, marginTop, marginBottom, columnHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    marginLeft = params.leftMargin;
                    marginRight = params.rightMargin;
                    marginTop = params.topMargin;
                    marginBottom = params.bottomMargin;
                } else {
                    marginLeft = 0;
                    marginRight = 0;
                    marginTop = 0;
                    marginBottom = 0;
                }

                if (currentX + (marginLeft + childWidth + marginRight) + getPaddingRight() > r - l) {
                    currentX = getPaddingLeft();
                    currentY = currentY + columnHeight;
                    columnHeight = childHeight + marginTop + marginBottom;
                } else {
                    columnHeight = Math.max(columnHeight, marginTop + childHeight + marginBottom);
                }
                // Each child sits at its margin-offset corner with its measured size, top-aligned
                // in its row. The right margin only advances currentX.
                child.layout(currentX + marginLeft, currentY + marginTop, currentX + marginLeft + childWidth, currentY + marginTop + childHeight);
                currentX = currentX + marginLeft + childWidth + marginRight;
            }
        }
    }

}
