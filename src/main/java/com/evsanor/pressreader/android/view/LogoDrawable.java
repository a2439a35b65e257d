/*
 * Draws one shared, faded loader logo. The logo is half the canvas width, keeps its aspect ratio
 * and sits in the center of the canvas. Calls to setAlpha and setColorFilter are ignored.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public final class LogoDrawable extends Drawable {

    /**
     * mutate gives this instance its own state, so the alpha set below does not change other
     * drawables loaded from the same resource.
     */
    private static final Drawable logoDrawable = PressReaderApplication.instance.getResources().getDrawable(R.drawable.logo_loader).mutate();

    static
    {
        logoDrawable.setAlpha(38);
    }

    @Override

    public void draw(Canvas canvas) {

        int size = (int) (canvas.getWidth() / 2f);

        // Height keeps the logo's aspect ratio: an 800-wide canvas gives size 400, and a 200x100
        // logo then gets height 200.
        int height = (int) (logoDrawable.getIntrinsicHeight() * size * 1f / logoDrawable.getIntrinsicWidth());

        Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        // Continuing on an 800x600 canvas: left becomes 200 and right 600, bottom becomes 600 −
        // 200 = 400 and top 200, so the logo is centered both ways.
        bounds.left += (canvas.getWidth() - size) / 2f;
        bounds.right -= (canvas.getWidth() - size) / 2f;
        bounds.bottom -= (canvas.getHeight() - height) / 2f;
        bounds.top = bounds.bottom - height;

        logoDrawable.setBounds(bounds);
        logoDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }
}
