// Stand-in for the Gigya SDK's GSObject: a JSON object of keys and values.
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

public class GSObject {
    private final JSONObject json;

    public GSObject() {
        json = new JSONObject();
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value instanceof GSObject ? ((GSObject) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The value under key; a missing key throws, as in the SDK. */
    public String getString(String key) throws GSKeyNotFoundException {
        if (!json.has(key)) {
            throw new GSKeyNotFoundException(key);
        }
        return json.optString(key);
    }

    public String getString(String key, String defaultValue) {
        return json.has(key) ? json.optString(key) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
