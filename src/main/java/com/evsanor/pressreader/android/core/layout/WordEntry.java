package com.evsanor.pressreader.android.core.layout;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class WordEntry
{
    /**
     * Shared default Paint, so measured widths are in its units and scaled by scale to page units.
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
        this.text = ((text == null) ? "" : text);
        if (this.text.length() > 0) {
            // Only the first character is upper-cased, e.g. "news" becomes "News".
            if (this.text.length() > 1) {
                this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1);
            }
            else {
                this.text = this.text.toUpperCase();
            }
        }
    }

    public final boolean matchesQuery(final String s) {
        if (this.text != null && this.text.length() != 0) {
            if (this.wordRects.isEmpty()) {
                return false;
            }
            // True if any space-separated query term occurs anywhere in the word, ignoring case;
            // words with no rectangles never match.
            final String[] split = s.toLowerCase().split(" ");
            for (int length = split.length, i = 0; i < length; ++i) {
                if (this.text.toLowerCase().contains(split[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final List<RectF> computeHighlightRects(final String s) {
        // Results are cached per query string and rebuilt only when the query changes.
        if (this.highlightRects != null && s.equals(this.cachedQuery)) {
            return this.highlightRects;
        }
        this.cachedQuery = s;
        this.highlightRects = new ArrayList<RectF>();
        for (final String s2 : s.split(" ")) {
            final float measureText = WordEntry.measurePaint.measureText(s2);
            final String lowerCase = this.text.toLowerCase();
            final String lowerCase2 = s2.toLowerCase();
            // Each occurrence of each term adds one highlight per word rectangle, offset by the
            // measured width of the text before it.
            for (int n = 0; (n = lowerCase.indexOf(lowerCase2, n)) != -1; ++n) {
                final float measureText2 = WordEntry.measurePaint.measureText(this.text, 0, n);
                for (final Rect rect : this.wordRects) {
                    final RectF e = new RectF();
                    e.left = rect.left + this.scale * measureText2;
                    e.top = rect.top;
                    e.bottom = rect.bottom;
                    e.right = e.left + this.scale * measureText;
                    this.highlightRects.add(e);
                }
            }
        }
        return this.highlightRects;
    }

}
