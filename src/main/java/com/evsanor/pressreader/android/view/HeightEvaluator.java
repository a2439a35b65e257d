/*
 * An IntEvaluator that animates a view's height: each value computed for a frame is also written
 * into the view's layout params, so layout follows the animation.
 */
package com.evsanor.pressreader.android.view;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

public final class HeightEvaluator extends IntEvaluator {
    private View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // Linear interpolation; with start 0, end 200 and fraction 0.25 the view gets height 50.
        int height = super.evaluate(fraction, startValue, endValue);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        return height;
    }
}
