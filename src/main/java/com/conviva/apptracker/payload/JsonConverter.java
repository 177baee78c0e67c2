/*
 * Converts payload values into org.json values and JSON text. toJsonValue recurses through maps,
 * collections, arrays, payloads and self-describing JSONs, toJsonObject builds objects from maps
 * with it, and the text methods serialize the result and then undo org.json's slash escaping;
 * byteSize measures such text in UTF-8 bytes.
 */
package com.conviva.apptracker.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.tracker.Logger;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns payload values (maps, lists, arrays, payloads, self-describing JSONs, JSON objects and
 * plain values) into org.json values, so nested structures serialize as JSON and not as their
 * toString().
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JsonConverter {

    private static final String TAG = JsonConverter.class.getSimpleName();

    private JsonConverter() {
    }

    @NonNull
    public static JSONObject toJsonObject(@Nullable Map<?, ?> map) {
        JSONObject json = new JSONObject();
        // A null map gives an empty object, so toJsonString(null) gives {}.
        if (map == null) {
            return json;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Entries with a null key are dropped; other keys become their String.valueOf text, so
            // an Integer key 5 becomes "5", and two keys with the same text overwrite each other,
            // the later one in iteration order winning.
            if (entry.getKey() == null) {
                continue;
            }
            String key = String.valueOf(entry.getKey());
            // The value is converted before put, so nested maps and lists arrive as JSONObject and
            // JSONArray values.
            Object value = toJsonValue(entry.getValue());
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // NaN and infinite numbers are not valid JSON numbers: send them as text.
                try {
                    json.put(key, String.valueOf(value));
                } catch (JSONException ignored) {
                    Logger.e(TAG, "Could not serialize value for key " + key + ": " + e.getLocalizedMessage());
                }
            }
        }
        return json;
    }

    @NonNull
    public static Object toJsonValue(@Nullable Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        // Values that already are org.json values, strings, booleans or numbers pass through
        // unchanged.
        if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
            return value;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        // A Character becomes a one-character string, so 'a' is written as "a".
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        // A SelfDescribingJson becomes its {schema, data} map converted in turn, so its data is
        // serialized recursively.
        if (value instanceof SelfDescribingJson) {
            return toJsonObject(((SelfDescribingJson) value).getMap());
        }
        if (value instanceof Payload) {
            return toJsonObject(((Payload) value).getMap());
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        // Collections and arrays, primitive arrays included through reflection, become JSONArrays
        // with each element converted; null elements become JSONObject.NULL.
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        // A value of any other class is written as its toString() string.
        return value.toString();
    }

    @NonNull
    public static String toJsonString(@Nullable Map<?, ?> map) {
        return unescapeSlashes(toJsonObject(map).toString());
    }

    /**
     * @return the JSON text of any value (a string value gives its quoted JSON form)
     */
    @NonNull
    public static String toJsonText(@Nullable Object value) {
        Object json = toJsonValue(value);
        if (json instanceof JSONObject || json instanceof JSONArray) {
            return unescapeSlashes(json.toString());
        }
        // Plain values are quoted as JSON strings, so the string a/b gives "a/b" with its quotes.
        return unescapeSlashes(JSONObject.quote(String.valueOf(json)));
    }

    /**
     * org.json writes "/" as "\/"; both are valid JSON, and the plain form is what the
     * collector and readers expect. Every "/" is escaped by org.json, so each "\/" pair is such
     * an escape and can be replaced safely.
     */
    @NonNull
    private static String unescapeSlashes(@NonNull String json) {
        return json.replace("\\/", "/");
    }

    public static long byteSize(@NonNull String json) {
        // Counts UTF-8 bytes, not chars: "é" is one char but two bytes.
        return json.getBytes(StandardCharsets.UTF_8).length;
    }
}
