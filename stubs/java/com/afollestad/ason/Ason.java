// Replacement for afollestad's Ason (not served by any registry here): a JSON object wrapper on
// org.json with only the members the app calls.
package com.afollestad.ason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ason {

    private final JSONObject json;

    /** Parses a JSON object text; anything else is refused with an IllegalArgumentException. */
    public Ason(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    Ason(JSONObject json) {
        this.json = json;
    }

    /**
     * The value under key, or null when the key is missing or JSON null. A JSON array comes back
     * as an AsonArray, a JSON object as an Ason.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) wrap(json.opt(key));
    }

    /**
     * The value under key, or defaultValue when the key is missing, JSON null or of another type
     * than the default; a number is taken as an int when the default is an Integer (the app's
     * get("code", 500)).
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = wrap(json.opt(key));
        if (defaultValue instanceof Integer && value instanceof Number) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        return defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    /** org.json value -> what callers get: Ason, AsonArray, null for JSON null, else as is. */
    static Object wrap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new Ason((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new AsonArray<Object>((JSONArray) value);
        }
        return value;
    }
}
