/*
 * Contract for a paged viewport: offset, width and scale, mapping a position to a row, column or
 * page, page counts, render layers, update and reset.
 */
package com.evsanor.pressreader.android.newspaperview;

public interface PageViewport {
    float getOffset();

    float getWidth();

    float getScale(boolean clamp);

    int getRowAt(float pos);

    int getColumnAt(float pos);

    int getPageCount();

    int getFirstPage();

    int getCurrentPage();

    RenderLayer[] getItems();

    boolean isVisibleAt(float pos);

    boolean isReady();

    int getPageAt(float pos);

    void update();

    void reset();
}
