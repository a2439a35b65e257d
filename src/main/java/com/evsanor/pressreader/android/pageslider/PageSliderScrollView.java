/*
 * A HorizontalScrollView that passes each change of its horizontal scroll offset to one optional
 * listener. The listener is set by assigning the public scrollListener field.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A strip of the page slider that tells its listener where it scrolled to.
 */
public class PageSliderScrollView extends HorizontalScrollView {

    public interface OnScrollListener {
        void onScroll(int x);
    }

    public OnScrollListener scrollListener;

    public PageSliderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base update runs first. The listener then gets only the new left offset in pixels,
        // and a null listener means no call is made.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l);
        }
    }
}
