package com.xk72.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deep copies of JSON values, so a value moved or pasted elsewhere is not shared.
 */
public final class JSONValueConverter {
    private JSONValueConverter() {
    }

    /**
     * Objects and arrays are copied recursively, objects into a JSONObjectImpl in the source's
     * keySet order. Scalars are returned as they are, with Java null becoming JSONObject.NULL. So
     * put never receives null here and never drops a key.
     */
    public static Object convert(Object value) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObjectImpl copy = new JSONObjectImpl();
            for (String key : source.keySet()) {
                copy.put(key, convert(source.opt(key)));
            }
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(convert(source.opt(i)));
            }
            return copy;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
