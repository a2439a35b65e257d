/*
 * Loads a page's words from an XML file of word elements with rect children and keeps the entries
 * as the list itself. Each word element appends a WordEntry, and each rect inside it goes to the
 * most recently appended entry.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class WordIndex extends ArrayList<WordEntry>
{
    public List<WordEntry> words;
    public String name;

    public WordIndex(final File file) {
        // A missing file leaves an empty index.
        if (!file.exists()) {
            return;
        }
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            final RootElement rootElement = new RootElement("words");
            rootElement.getChild("word").setStartElementListener(new StartElementListener() {
                @Override
                public void start(final Attributes attributes) {
                    WordIndex.this.add(new WordEntry(attributes.getValue("text")));
                }
            });
            rootElement.getChild("word").getChild("rect").setStartElementListener(new StartElementListener() {
                @Override
                public void start(final Attributes attributes) {
                    final WordEntry wordEntry = WordIndex.this.get(WordIndex.this.size() - 1);
                    final int int1 = Integer.parseInt(attributes.getValue("x"));
                    final int int2 = Integer.parseInt(attributes.getValue("y"));
                    final int int3 = Integer.parseInt(attributes.getValue("w"));
                    final int int4 = Integer.parseInt(attributes.getValue("h"));
                    // Attributes x, y, w, h become corner coordinates, so 10, 20, 30, 5 gives a
                    // Rect from (10,20) to (40,25).
                    wordEntry.wordRects.add(new Rect(int1, int2, int1 + int3, int2 + int4));
                    // The first rect sets scale, the ratio of its pixel width to the text's
                    // measured width, which computeHighlightRects uses for offsets.
                    if (wordEntry.wordRects.size() == 1) {
                        final float n = WordEntry.measurePaint.measureText(wordEntry.text);
                        wordEntry.scale = wordEntry.wordRects.get(0).width() / n;
                    }
                }
            });
            Xml.parse(in, Xml.Encoding.UTF_8, rootElement.getContentHandler());
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {}
            }
        }
    }

    @Override
    public final void clear() {
        // Also drops the words and name fields besides the list entries.
        this.words = null;
        this.name = null;
        super.clear();
    }
}
