package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shows one page at a time; the reader's view in portrait and on phones.
 */
public class SinglePageNewspaperView extends BaseRenderView {

    public SinglePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isDoublePage() {
        return true;
    }
}
