/*
 * Adds vertical gaps between list items by setting item offsets.
 */
package com.evsanor.pressreader.android.view.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a fixed space, in pixels, below each item of a list and above its first item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
        // Example with space 8: the first item gets 8 above and 8 below and each later item 8
        // below, so every gap is 8. A view with no adapter position (-1) gets only the bottom
        // space.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }
    }
}
