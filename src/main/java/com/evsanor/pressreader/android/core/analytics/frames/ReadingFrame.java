/*
 * Keeps every field in one JSONObject: setters write into it through put, subclasses add their own
 * keys the same way, and toJson hands back that same object rather than a copy, so later setter
 * calls change JSON already returned. fromJson wraps parsed objects as they are, keeping any keys
 * besides the three setter fields.
 */
package com.evsanor.pressreader.android.core.analytics.frames;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One reading-statistics frame: when a page, article or radio item was read, for how long and how
 * long of that actively. Frames that the text view reports arrive as JSON and keep their fields.
 */
public class ReadingFrame {

    protected final JSONObject values;

    public ReadingFrame() {
        this(new JSONObject());
    }

    public ReadingFrame(JSONObject values) {
        this.values = values;
    }

    public void setStartDate(String startDate) {
        put("startDate", startDate);
    }

    public void setDuration(String duration) {
        put("duration", duration);
    }

    public void setActiveTime(long activeTime) {
        put("activeTime", activeTime);
    }

    /**
     * JSON errors are printed rather than thrown, so a setter never fails and the field is simply
     * not written.
     */
    protected final void put(String name, Object value) {
        try {
            values.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() throws JSONException {
        return values;
    }

    /**
     * A frame counts once it has a start date and a duration.
     */
    public boolean isValid() {
        // optString gives "" for a missing key, so a missing field and an empty one both make the
        // frame invalid.
        return !TextUtils.isEmpty(values.optString("startDate")) && !TextUtils.isEmpty(values.optString("duration"));
    }

    /**
     * Reads frames from a JSON array of frame objects, or from one frame object.
     */
    public static List<ReadingFrame> fromJson(String json) throws JSONException {
        List<ReadingFrame> frames = new ArrayList<ReadingFrame>();
        if (TextUtils.isEmpty(json)) {
            return frames;
        }
        String text = json.trim();
        // Only a leading '[' picks array mode; any other text must parse as one object, or the
        // JSONException reaches the caller.
        if (text.startsWith("[")) {
            JSONArray items = new JSONArray(text);
            for (int i = 0, count = items.length(); i < count; ++i) {
                frames.add(new ReadingFrame(items.getJSONObject(i)));
            }
        } else {
            frames.add(new ReadingFrame(new JSONObject(text)));
        }
        return frames;
    }
}
