/*
 * Builds five filled drawables that share one background color and one corner radius of 5 dp,
 * scaled by the display density. Each drawable rounds a different group of corners: left, right,
 * top, bottom, or none.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.evsanor.pressreader.android.core.config.DisplayUtils;

public final class CornerDrawables {

    public final ShapeDrawable leftCorners;
    public final ShapeDrawable plainShape;
    public final ShapeDrawable rightCorners;
    public final ShapeDrawable topCorners;
    public final ShapeDrawable bottomCorners;

    public CornerDrawables(int backgroundColor){
        float density = DisplayUtils.density;
        // The radius is in pixels, so a density of 2.0 gives a radius of 10 px.
        float radius = 5 * density;

        // RoundRectShape reads its eight values as x/y radius pairs, clockwise from top-left. Here
        // only the top-left and bottom-left pairs are set, which rounds the left side.
        leftCorners = new ShapeDrawable(new RoundRectShape(new float[]{radius,radius,0,0,0,0,radius,radius}, null, null));
        plainShape = new ShapeDrawable(new RoundRectShape(new float[]{0,0,0,0,0,0,0,0}, null, null));
        rightCorners = new ShapeDrawable(new RoundRectShape(new float[]{0,0,radius,radius,radius,radius,0,0}, null, null));
        topCorners = new ShapeDrawable(new RoundRectShape(new float[]{radius,radius,radius,radius,0,0,0,0}, null, null));
        bottomCorners = new ShapeDrawable(new RoundRectShape(new float[]{0,0,0,0,radius,radius,radius,radius}, null, null));

        // The shapes are created first and colored afterwards, so every shape gets the same solid
        // fill.
        ShapeDrawable[] shapeDrawables = {leftCorners, plainShape, rightCorners, topCorners, bottomCorners};
        for (ShapeDrawable shapeDrawable : shapeDrawables) {
            shapeDrawable.getPaint().setColor(backgroundColor);
            shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        }
    }
}
