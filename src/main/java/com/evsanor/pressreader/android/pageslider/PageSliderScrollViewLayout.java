package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.AppResources;

/**
 * Slider scroll container with the current section labels on both sides.
 */
public class PageSliderScrollViewLayout extends FrameLayout {

    public final PageSliderScrollView scrollView;
    public final ViewGroup scrollViewChild;
    public final TextView currentGroupLeft;
    public final TextView currentGroupRight;

    public PageSliderScrollViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.page_slider_scroll_view_layout, this);
        scrollView = (PageSliderScrollView) findViewById(AppResources.IdRes.scrollView);
        scrollViewChild = (ViewGroup) findViewById(AppResources.IdRes.scrollViewChild);
        currentGroupLeft = (TextView) findViewById(AppResources.IdRes.txtCurrentGroupLeft);
        currentGroupRight = (TextView) findViewById(AppResources.IdRes.txtCurrentGroupRight);
    }

    @Override
    public void setVisibility(int visibility) {
        scrollView.setVisibility(visibility);
        scrollViewChild.setVisibility(visibility);
        super.setVisibility(visibility);
    }
}
