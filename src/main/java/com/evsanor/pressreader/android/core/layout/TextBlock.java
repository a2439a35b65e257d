/*
 * Holds a piece of text with the rectangles it occupies, and TextBlockParser fills one from SAX
 * events: the element's start creates a block, a text child sets its text and each rect child adds
 * parsed Bounds.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class TextBlock
{
    public String text;
    /**
     * Created in both constructors, so it is never null.
     */
    public final List<Bounds> rects;

    public TextBlock(final String text) {
        rects = new ArrayList<Bounds>();
        this.text = text;
    }

    public TextBlock() {
        rects = new ArrayList<Bounds>();
    }

    public static final class TextBlockParser
    {
        TextBlock block;

        public final TextBlock getBlock() {
            // A block that was never started, or has empty text and no rects, counts as absent.
            if (block != null && (!TextUtils.isEmpty((CharSequence)block.text) || block.rects.size() != 0)) {
                return block;
            }
            return null;
        }

        public TextBlockParser(final Element element) {
            element.setStartElementListener(new StartElementListener() {
                @Override
                public void start(final Attributes attributes) {
                    // Each start replaces the previous block, so getBlock reflects only the most
                    // recent element.
                    block = new TextBlock();
                }
            });
            element.getChild("text").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(final String text) {
                    block.text = text;
                }
            });
            element.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(final String body) {
                    final Bounds parse = Bounds.parse(body);
                    // Rect bodies that Bounds.parse turns into null are dropped.
                    if (parse != null) {
                        block.rects.add(parse);
                    }
                }
            });
        }
    }

}
