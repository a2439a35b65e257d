/*
 * Holds an integer rectangle as left, top, width and height, built from four numeric strings, a
 * space-separated string, a RectF or plain ints, and converts back to an Android Rect or a scaled
 * RectF.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.graphics.RectF;

public final class Bounds {
    public int top;
    public int left;
    public int width;
    public int height;

    /**
     * Only the first four space-separated tokens are read and extra ones are ignored; fewer tokens
     * or a non-integer token throws, which parse turns into null.
     */
    private Bounds(String input) {
        final String[] array = input.split(" ");
        setFromStrings(array[0], array[1], array[2], array[3]);
    }

    public Bounds(String left, String top, String width, String height) {
        setFromStrings(left, top, width, height);
    }

    /**
     * Casting truncates toward zero, so a left of 10.7 becomes 10, and width and height are
     * truncated separately.
     */
    public Bounds(RectF rectf) {
        this.left = (int)rectf.left;
        this.top = (int)rectf.top;
        this.width = (int)rectf.width();
        this.height = (int)rectf.height();
    }

    public Bounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    private void setFromStrings(String left, String top, String width, String height) {
        this.left = Integer.parseInt(left);
        this.top = Integer.parseInt(top);
        this.width = Integer.parseInt(width);
        this.height = Integer.parseInt(height);
    }

    /**
     * Any exception from splitting or parsing yields null, so callers must check for null, e.g.
     * "10 20 30" (three tokens) returns null.
     */
    public static Bounds parse(String input) {
        try {
            return new Bounds(input);
        } catch (Exception e) {
        }
        return null;
    }

    public final Rect toRect() {
        // Right and bottom are derived from size, e.g. left 10 and width 30 give right 40.
        return new Rect(this.left, this.top, this.left + this.width, this.top + this.height);
    }

    public final RectF toRectF(float scale) {
        // Every edge is multiplied by scale, e.g. 2 doubles both position and size.
        return new RectF(this.left * scale, this.top * scale, (this.left + this.width) * scale, (this.top + this.height) * scale);
    }
}
