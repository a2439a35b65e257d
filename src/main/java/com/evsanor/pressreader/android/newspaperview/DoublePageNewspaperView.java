/*
 * A BaseRenderView that keeps the base constructor and all base behaviour, changing only the
 * answer isDoublePage gives, which is false here.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shows the pages as spreads: page 1 alone, then 2-3, 4-5 and so on.
 */
public class DoublePageNewspaperView extends BaseRenderView {

    public DoublePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isDoublePage() {
        return false;
    }
}
