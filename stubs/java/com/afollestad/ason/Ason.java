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
        } catch (JSONException | NullPointerException e) {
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
     * The value under key, or defaultValue when the key is missing or JSON null. A number (or a
     * numeric string) is converted to the default value's number type, e.g. get("code", 500)
     * gives an Integer.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = wrap(json.opt(key));
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Number) {
            Object number = toNumberLike(value, (Number) defaultValue);
            return number != null ? (T) number : defaultValue;
        }
        if (defaultValue instanceof String && !(value instanceof String)) {
            return (T) String.valueOf(value);
        }
        if (defaultValue != null && !defaultValue.getClass().isInstance(value)) {
            return defaultValue;
        }
        return (T) value;
    }

    private static Object toNumberLike(Object value, Number like) {
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else if (value instanceof String) {
            try {
                number = Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        if (like instanceof Integer) return number.intValue();
        if (like instanceof Long) return number.longValue();
        if (like instanceof Double) return number.doubleValue();
        if (like instanceof Float) return number.floatValue();
        if (like instanceof Short) return number.shortValue();
        if (like instanceof Byte) return number.byteValue();
        return number;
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

    @Override
    public String toString() {
        return json.toString();
    }
}
