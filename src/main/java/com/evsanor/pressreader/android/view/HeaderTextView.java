/*
 * Draws the text centred horizontally with a thin grey line on each side at half the view height.
 * Each line stops short of the text by the compound drawable padding.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class HeaderTextView extends TextView {

    private final Paint paint;

    public HeaderTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.grey_13));
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int padding = getCompoundDrawablePadding();
        // Only the first line's width is used. With width 400, text 100 and padding 10, the left
        // line runs from the left padding to 140, and the right line runs from 260 to the width
        // minus the right padding.
        int textSize = (int) getLayout().getLineMax(0);
        int height = getHeight() / 2;

        canvas.drawLine(getPaddingLeft(), height, getWidth() / 2 - textSize / 2 - padding, height, paint);
        canvas.drawLine(getWidth() / 2 + textSize / 2 + padding, height, getWidth() - getPaddingRight(), height, paint);

        canvas.save();
    }

}
