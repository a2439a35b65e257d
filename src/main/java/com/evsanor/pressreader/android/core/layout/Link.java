/*
 * Models a page link as a type, a target and the rectangles it covers, and LinkParser fills these
 * by registering SAX listeners on a link element. The start listener creates the Link, each rect
 * child's text is parsed into Bounds, and the end listener appends the finished Link to a list
 * created on first use.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class Link {
    /**
     * Rect text that Bounds.parse cannot read is skipped, so a link may end with no rectangles.
     */
    public final List<Bounds> rects = new ArrayList<Bounds>();
    public String type;
    public String target;

    private Link() {
    }

    public final static class LinkParser {

        /**
         * The link element under construction; the rect and end listeners rely on the start
         * listener having set it for the current element.
         */
        Link current;
        /**
         * Stays null until the first link element ends, so a page without links leaves it null.
         */
        List<Link> links = null;

        public LinkParser(final Element e) {

            e.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    current = new Link();
                    current.type = attributes.getValue("type");
                    current.target = attributes.getValue("target");
                }
            });

            e.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    final Bounds rect = Bounds.parse(body);
                    if (rect != null) {
                        current.rects.add(rect);
                    }
                }
            });

            e.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    if (links == null) {
                        links = new ArrayList<Link>();
                    }
                    links.add(current);
                }
            });
        }
    }
}
