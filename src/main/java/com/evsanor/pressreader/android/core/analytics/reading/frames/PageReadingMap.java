/*
 * Extends ReadingFrame with an issue id and a pages array that is put into the frame once and then
 * appended to, so each addFrame shows up in toJson without being put again.
 */
package com.evsanor.pressreader.android.core.analytics.reading.frames;

import android.graphics.RectF;

import com.evsanor.pressreader.android.core.analytics.frames.ReadingFrame;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reading frame of the page view: the issue and, for each view of its pages, the pages shown
 * with the part of each that was visible (in page units) and the zoom.
 */
public final class PageReadingMap extends ReadingFrame {
    private final JSONArray pages = new JSONArray();

    public PageReadingMap(String issueId) {
        put("issue", issueId);
        put("pages", pages);
    }

    /**
     * Reads visibleRects at the same index as pages, so that list must be at least as long; rect
     * values are rounded, e.g. a left of 12.6 becomes 13, while zoom keeps its fraction.
     */
    public void addFrame(BaseRenderView.ReadingMapData data) throws JSONException {
        for (int i = 0; i < data.pages.size(); i++) {
            RectF rect = data.visibleRects.get(i);
            JSONObject page = new JSONObject();
            page.put("page", data.pages.get(i));
            page.put("left", Math.round(rect.left));
            page.put("top", Math.round(rect.top));
            page.put("width", Math.round(rect.width()));
            page.put("height", Math.round(rect.height()));
            page.put("zoom", (double) data.zoom);
            pages.put(page);
        }
    }
}
