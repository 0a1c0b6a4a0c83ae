/*
 * Recursively converts Maps to JSONObject and Lists to JSONArray, converting nested values the
 * same way. Strings come back as strings, and every other value is returned unchanged.
 */
package com.sap.cloud4custex.nkapp.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            // Each key is cast to String, so a non-String key throws ClassCastException.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object value = entry.getValue();
                json.put((String) entry.getKey(), toJSON(value));
            }
            return json;
        } else if (object instanceof List) {
            JSONArray json = new JSONArray();
            List list = (List) object;
            for (Object value : list) {
                json.put(toJSON(value));
            }
            return json;
        } else if (object instanceof String) {
            return object.toString();
        } else {
            // Numbers, booleans, null and existing JSON objects pass through unchanged.
            return object;
        }
    }
}
