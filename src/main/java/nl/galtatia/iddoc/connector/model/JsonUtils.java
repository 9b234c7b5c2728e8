package nl.galtatia.iddoc.connector.model;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for building the upload JSON: null values are left out, and values that are not JSON
 * types are written as their text (enums by toString, URLs as the URL).
 */
class JsonUtils {
    static JSONObject put(JSONObject json, String key, Object value) throws JSONException {
        // A null value leaves the object unchanged, including any value already stored under the
        // key.
        if (value != null) {
            // JSON structures are kept as structures. Any other type is turned into text.
            final boolean jsonType = value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray;
            json.put(key, jsonType ? value : value.toString());
        }
        return json;
    }

    /**
     * Like put, but an empty object or array is left out as well.
     */
    static JSONObject putNested(JSONObject json, String key, Object value) throws JSONException {
        // && binds tighter than ||, so each cast runs only after its own instanceof. A null value
        // falls through to put, which skips it.
        if (value instanceof JSONObject && isEmpty((JSONObject) value)
                || value instanceof JSONArray && isEmpty((JSONArray) value)) {
            return json;
        }
        return put(json, key, value);
    }

    /**
     * @return the items as an array, or null for a null collection
     */
    static JSONArray toJsonArray(Collection<?> items) {
        if (items == null) {
            return null;
        }
        final JSONArray array = new JSONArray();
        for (Object item : items) {
            // Items are added as given, without the text conversion that put applies.
            array.put(item);
        }
        return array;
    }

    static boolean isEmpty(JSONArray array) {
        // Null counts as empty.
        return array == null || array.length() == 0;
    }

    static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
