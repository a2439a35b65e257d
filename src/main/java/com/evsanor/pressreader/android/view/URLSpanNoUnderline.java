/*
 * Swaps a text's link spans for a subclass whose paint turns off underlining.
 */
package com.evsanor.pressreader.android.view;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link span drawn without the underline.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call applies the link color and underline first, so clearing the underline
        // afterwards keeps the color.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    /**
     * Replaces each link span of the text with one drawn without the underline, in place.
     */
    public static Spannable stripUnderlines(Spannable text) {
        // getSpans returns an array, so removing spans inside the loop does not disturb it. Spans
        // already of this class are matched too and are replaced with the same result.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
        }
        return text;
    }
}
