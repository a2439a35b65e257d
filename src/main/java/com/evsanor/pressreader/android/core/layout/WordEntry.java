/*
 * Holds one indexed word, its on-page rectangles and a scale from measured text width to page
 * width, and finds where query terms fall inside it. WordIndex fills wordRects and scale;
 * matchesQuery tests the terms, and computeHighlightRects turns each match into rectangles offset
 * by the measured width of the text before it.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class WordEntry
{
    /**
     * One default Paint for every width measurement, so scale and offsets come from the same font
     * metrics.
     */
    static final Paint measurePaint;
    private List<RectF> highlightRects;
    private String cachedQuery;
    final List<Rect> wordRects;
    String text;
    float scale;

    static {
        measurePaint = new Paint();
    }

    public WordEntry(final String text) {
        this.wordRects = new ArrayList<Rect>();
        // Null becomes empty and the first letter is upper-cased, so "hello" becomes "Hello".
        this.text = ((text == null) ? "" : text);
        if (this.text.length() > 0) {
            if (this.text.length() > 1) {
                this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1);
            }
            else {
                this.text = this.text.toUpperCase();
            }
        }
    }

    public final boolean matchesQuery(final String query) {
        if (this.text != null && this.text.length() != 0) {
            if (this.wordRects.isEmpty()) {
                return false;
            }
            // Terms come from splitting on single spaces and any term found as a case-insensitive
            // substring counts, so an empty term from doubled spaces matches every text.
            final String[] terms = query.toLowerCase().split(" ");
            for (int length = terms.length, i = 0; i < length; ++i) {
                if (this.text.toLowerCase().contains(terms[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final List<RectF> computeHighlightRects(final String query) {
        // Results are cached per query string; any different query rebuilds the list.
        if (this.highlightRects != null && query.equals(this.cachedQuery)) {
            return this.highlightRects;
        }
        this.cachedQuery = query;
        this.highlightRects = new ArrayList<RectF>();
        for (final String term : query.split(" ")) {
            final float termWidth = WordEntry.measurePaint.measureText(term);
            final String lowerText = this.text.toLowerCase();
            final String lowerTerm = term.toLowerCase();
            // The search resumes one character after each hit, so overlapping occurrences each
            // produce highlights.
            for (int index = 0; (index = lowerText.indexOf(lowerTerm, index)) != -1; ++index) {
                final float offsetWidth = WordEntry.measurePaint.measureText(this.text, 0, index);
                for (final Rect rect : this.wordRects) {
                    final RectF highlight = new RectF();
                    // With scale 2 and a prefix measuring 10, the highlight starts 20 right of the
                    // rect's left and is scale times the term's width wide; one highlight is made
                    // per word rect.
                    highlight.left = rect.left + this.scale * offsetWidth;
                    highlight.top = rect.top;
                    highlight.bottom = rect.bottom;
                    highlight.right = highlight.left + this.scale * termWidth;
                    this.highlightRects.add(highlight);
                }
            }
        }
        return this.highlightRects;
    }

}
