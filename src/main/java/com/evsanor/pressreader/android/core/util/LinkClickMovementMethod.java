/*
 * Lets a TextView keep normal link-movement behaviour except on the finger-up of a tap over a
 * link. That tap is swallowed and reported to a single listener.
 */
package com.evsanor.pressreader.android.core.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for text with links: a tap on a link calls the listener instead of opening the
 * link's URL.
 */
public class LinkClickMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        void onLinkClick();
    }

    private final OnLinkClickListener listener;

    /**
     * Instances come only from create, which returns the plain MovementMethod type.
     */
    private LinkClickMovementMethod(OnLinkClickListener listener) {
        this.listener = listener;
    }

    public static MovementMethod create(OnLinkClickListener listener) {
        return new LinkClickMovementMethod(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Down, move and cancel events keep the default handling, so only the lift that ends a tap
        // is checked for a link.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Converts the touch from view coordinates to layout coordinates. Padding is removed and
        // scroll is added, so a tap at y=120 with 20 px top padding and 300 px scrolled checks
        // layout y=400.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        // A zero-length range returns the spans that cover the offset, that is, the link under the
        // finger.
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            // Taps outside any link keep the default behaviour.
            return super.onTouchEvent(widget, buffer, event);
        }
        if (listener != null) {
            listener.onLinkClick();
        }
        // The event is consumed even without a listener, so the link's own onClick and URL opening
        // never run.
        return true;
    }
}
