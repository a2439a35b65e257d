/*
 * A ViewGroup that places its children in a grid of equal square cells. It has two modes. When
 * columnSize is set, the cell size is fixed and the row and column counts come from the measured
 * size. When columnCount is set, that count is fixed and the cell size is derived. With
 * orientation 1 the grid fills column by column and its fixed count applies to rows. Otherwise it
 * fills row by row. onMeasure computes the counts and size that onLayout reads, so layout relies
 * on a prior measure.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;

public class SimpleGridLayout extends ViewGroup {

    private int columnCount;
    private int rowCount;
    private int cellSize;
    private boolean fixedCellSize;
    private int orientation;

    public SimpleGridLayout(Context context) {
        super(context);
    }

    public SimpleGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleGridLayout, 0, 0);
        orientation = a.getInt(R.styleable.SimpleGridLayout_orientation, 0);
        // columnSize takes priority over columnCount. With orientation 1 the columnCount attribute
        // sets rowCount instead.
        if (a.hasValue(R.styleable.SimpleGridLayout_columnSize)) {
            cellSize = a.getDimensionPixelOffset(R.styleable.SimpleGridLayout_columnSize, 0);
            fixedCellSize = true;
        } else if (a.hasValue(R.styleable.SimpleGridLayout_columnCount)) {
            if (orientation == 1 )
                rowCount = a.getInt(R.styleable.SimpleGridLayout_columnCount, 1);
            else
                columnCount = a.getInt(R.styleable.SimpleGridLayout_columnCount, 1);
            fixedCellSize = false;
        }

        a.recycle();
    }

    public SimpleGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childCount = getChildCount();

        if (fixedCellSize) {
            if (orientation == 1) {
                // For example, a measured height of 500 with cellSize 120 gives 4 rows, and 10
                // children then need ceil(10/4) = 3 columns. The count is at least 1 even if the
                // cell is taller than the view.
                rowCount = (getMeasuredHeight() / cellSize);
                rowCount = Math.max(1,rowCount);
                columnCount = (int) Math.ceil((float)childCount / rowCount);
            } else {
                columnCount = getMeasuredWidth() / cellSize;
                columnCount = Math.max(1, columnCount);
                rowCount = (int) Math.ceil((float)childCount / columnCount);
            }
        } else {
            if (orientation == 1) {
                cellSize = getMeasuredHeight() / rowCount;
                columnCount = (int) Math.ceil((float) childCount / rowCount);
            } else {
                // For example, width 500 with 3 columns gives cellSize 166, and 7 children need
                // ceil(7/3) = 3 rows, so the grid measures 498x498.
                cellSize = getMeasuredWidth() / columnCount;
                rowCount = (int) Math.ceil((float) childCount / columnCount);
            }
        }

        // The size is trimmed to whole cells, so it can differ from what the parent offered.
        setMeasuredDimension(cellSize * columnCount, cellSize * rowCount);

        // Every child is forced to exactly one square cell, whatever its own layout params ask
        // for.
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        int cellHeighSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; ++i) {
            getChildAt(i).measure(cellWidthSpec, cellHeighSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        int parentLeft = 0;
        int parentTop = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childLeft;
            int childTop;

            if (orientation == 1) {
                // Column-major order: with rowCount 3, child 4 lands in column 1, row 1.
                int column = i / rowCount;
                int row = i % rowCount;

                childLeft = parentLeft + column * cellSize;
                childTop = parentTop + row * cellSize;
            } else {
                // Row-major order: with columnCount 4, child 5 lands in column 1, row 1.
                int column = i % columnCount;
                int row = i / columnCount;

                childLeft = parentLeft + column * cellSize;
                childTop = parentTop + row * cellSize;
            }

            child.layout(childLeft, childTop, childLeft + cellSize, childTop + cellSize);
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * This does not request a new layout. The next measure overwrites it in fixed-size mode or
     * with orientation 1.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getCellSize() {
        return cellSize;
    }

    public int getOrientation() {
        return orientation;
    }
}
