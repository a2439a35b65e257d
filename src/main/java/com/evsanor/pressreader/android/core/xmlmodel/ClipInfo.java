/*
 * Reads one clip's content id, URL and duration from XML attributes; hasUrl is false only when the
 * url attribute is exactly "no url", and that attribute must be present because equals is called
 * on it.
 */
package com.evsanor.pressreader.android.core.xmlmodel;

import org.xml.sax.Attributes;

public final class ClipInfo {
    public String url;
    public String contentId;
    public String duration;
    public boolean hasUrl;

    public ClipInfo(Attributes attributes) {
        contentId = attributes.getValue("cid");
        url = attributes.getValue("url");
        duration = attributes.getValue("duration");
        hasUrl = !url.equals("no url");
    }
}
