/*
 * Contract for a page element: a tag, its bounds, a test against a scaled region, and drawing onto
 * a canvas that returns a rectangle.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface PageItem {
    Object getTag();
    RectF getBounds();
    boolean isWithin(RectF region, float scaleFactor);
    RectF render(Canvas canvas, float x, float y, float scale, boolean selected);
}
