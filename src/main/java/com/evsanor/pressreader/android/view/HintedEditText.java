/*
 * An EditText that keeps hold of its right compound drawable and hit-tests touch-downs against an
 * area at its right edge. That area is the drawable's bounds widened to at least 44 dp each way.
 * When a listener is set, a touch-down inside that area is consumed and the superclass never sees
 * it. Otherwise every touch goes to normal text handling. The listener acts only as a switch,
 * since its interface declares no methods.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class HintedEditText extends AppCompatEditText {

    private HintedEditTextListener listener;
    private Drawable rightDrawable;

    public HintedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HintedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHintedEditTextListener(HintedEditTextListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN && rightDrawable != null) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // The bounds are copied so that growing the rectangle leaves the drawable's own bounds
            // unchanged.
            Rect closeRect = new Rect(rightDrawable.getBounds());
            int alignValue = DisplayUtils.dpToPx(44);

            // Each side grows by half the shortfall. If 44 dp comes to 66 px and the drawable is
            // 24 px wide, the offset is 42, so the left and right edges each move out by 21 and
            // the width becomes 66.
            if (closeRect.width() < alignValue) {
                int offset = alignValue - closeRect.width();
                closeRect.left = (int) (closeRect.left - offset / 2.0F);
                closeRect.right = (int) (closeRect.right + offset / 2.0F);
            }

            if (closeRect.height() < alignValue) {
                int offset = alignValue - closeRect.height();
                closeRect.top = (int) (closeRect.top - offset / 2.0F);
                closeRect.bottom = (int) (closeRect.bottom + offset / 2.0F);
            }

            // Only the enlarged width is used, measured back from getWidth(), not the drawable's
            // own left; the vertical test spans the whole padded height.
            if (x >= this.getWidth() - closeRect.width() && x <= this.getWidth() - this.getPaddingRight()
                    && y >= this.getPaddingTop() && y <= this.getHeight() - this.getPaddingBottom()) {

                // Returning true here skips super.onTouchEvent for this down event. Without a
                // listener, the event falls through as usual.
                if (listener != null) {
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        // Stored so that onTouchEvent can read its bounds. A null right drawable turns the hit
        // test off.
        this.rightDrawable = right;
    }

    /**
     * Declares no methods. Only whether an instance is set changes behaviour.
     */
    public interface HintedEditTextListener {


    }
}
