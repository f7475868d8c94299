// Replacement for afollestad's AsonArray (not served by any registry here): a JSON array wrapper
// on org.json, decoding elements with Gson; only the members the app calls.
package com.afollestad.ason;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AsonArray<T> {

    private static final Gson GSON = new Gson();

    private final JSONArray array;

    public AsonArray() {
        this.array = new JSONArray();
    }

    /** Parses a JSON array text; anything else is refused with an IllegalArgumentException. */
    public AsonArray(String json) {
        try {
            this.array = new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array: " + json, e);
        }
    }

    AsonArray(JSONArray array) {
        this.array = array;
    }

    public int size() {
        return array.length();
    }

    public boolean isEmpty() {
        return array.length() == 0;
    }

    /**
     * The value of key in the index-th element (an object); null when the element is not an
     * object or the key is missing or JSON null.
     */
    public Object get(int index, String key) {
        JSONObject element = array.optJSONObject(index);
        return element == null ? null : Ason.wrap(element.opt(key));
    }

    /** The index-th element decoded by Gson into cls (null for a missing or JSON null element). */
    public <R> R get(int index, Class<R> cls) {
        Object element = array.opt(index);
        if (element == null || element == JSONObject.NULL) {
            return null;
        }
        String text = element instanceof String ? JSONObject.quote((String) element) : element.toString();
        return GSON.fromJson(text, cls);
    }

    /** Appends an item (the app adds strings). */
    public AsonArray<T> add(T item) {
        array.put(item);
        return this;
    }

    /** A new list of the elements (objects as Ason, arrays as AsonArray, JSON null as null). */
    @SuppressWarnings("unchecked")
    public List<T> toList() {
        List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add((T) Ason.wrap(array.opt(i)));
        }
        return list;
    }

    /** The JSON text of the array. */
    @Override
    public String toString() {
        return array.toString();
    }
}
