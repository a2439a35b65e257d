/*
 * Wraps the inflated slider scroll view, its content group and the left and right current-group
 * labels in a frame layout.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class PageSliderScrollViewLayout extends FrameLayout {

    public final PageSliderScrollView scrollView;
    public final ViewGroup scrollViewChild;
    public final TextView currentGroupLeft;
    public final TextView currentGroupRight;

    public PageSliderScrollViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.page_slider_scroll_view_layout, this);
        scrollView = (PageSliderScrollView) findViewById(R.id.scrollView);
        scrollViewChild = (ViewGroup) findViewById(R.id.scrollViewChild);
        currentGroupLeft = (TextView) findViewById(R.id.txtCurrentGroupLeft);
        currentGroupRight = (TextView) findViewById(R.id.txtCurrentGroupRight);
    }

    /**
     * Visibility is passed to the scroll view and its child as well as this frame; the two group
     * labels keep their own visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        scrollView.setVisibility(visibility);
        scrollViewChild.setVisibility(visibility);
        super.setVisibility(visibility);
    }
}
