package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Helper class. Used to disable vertical scrolling for multi touch events only
 */
public class LocalStoreScrollView extends ScrollView {
	public LocalStoreScrollView(Context context) {
		super(context);
	}

	public LocalStoreScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalStoreScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With two or more pointers the scroll view never intercepts, leaving the gesture to its
		// children.
		if (ev.getPointerCount() > 1)
			return false; // will take care of multi touch
		// Any exception from the base interception is logged and treated as not intercepted.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

}
