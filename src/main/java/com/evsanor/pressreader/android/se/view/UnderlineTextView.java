/*
 * Draws a TextView with a light grey line across its full width two pixels above its bottom edge,
 * using one Paint shared by every instance.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;

public class UnderlineTextView extends TextView {

    private static Paint paint;

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    static {
        // Built when the class loads, so PressReaderApplication.instance must exist before the
        // first use.
        paint = new Paint();
        paint.setColor(PressReaderApplication.instance.getResources().getColor(R.color.grey_light));
    }

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnderlineTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Drawn after the text so the line sits on top of it.
        float y = getHeight() - 2;
        c.drawLine(0, y, getWidth(), y, paint);
        c.save();
    }
}
