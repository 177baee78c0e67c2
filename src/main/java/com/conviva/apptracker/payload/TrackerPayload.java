/*
 * Stores event fields in a HashMap, refusing null values and empty strings on every add path, and
 * serializes that map through JsonConverter for its JSON text and UTF-8 byte size. getMap hands
 * out the live map, so its contents are shared with the caller.
 */
package com.conviva.apptracker.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Payload} backed by a HashMap. Its JSON form serializes nested maps, lists, payloads
 * and self-describing JSONs as JSON.
 */
public class TrackerPayload implements Payload {

    private static final String TAG = TrackerPayload.class.getSimpleName();

    private final HashMap<String, Object> payload = new HashMap<>();

    @Override
    public void add(@NonNull String key, @Nullable String value) {
        if (value == null || value.isEmpty()) {
            Logger.v(TAG, "The value of key " + key + " is empty: not added");
            return;
        }
        payload.put(key, value);
    }

    @Override
    public void add(@NonNull String key, @Nullable Object value) {
        if (value == null) {
            Logger.v(TAG, "The value of key " + key + " is null: not added");
            return;
        }
        // The Object overload repeats the empty-string check, since a String typed as Object never
        // reaches add(String, String): add("k", (Object) "") is skipped here.
        if (value instanceof String && ((String) value).isEmpty()) {
            Logger.v(TAG, "The value of key " + key + " is empty: not added");
            return;
        }
        // A later add with the same key replaces the earlier value.
        payload.put(key, value);
    }

    @Override
    public void addMap(@Nullable Map<String, Object> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Null keys are skipped; each value then goes through the null and empty checks of
            // add.
            if (entry.getKey() != null) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    @NonNull
    @Override
    public Map<String, Object> getMap() {
        return payload;
    }

    @Override
    public long getByteSize() {
        // Serializes the whole map on every call, so the cost grows with the payload.
        return JsonConverter.byteSize(toString());
    }

    @NonNull
    @Override
    public String toString() {
        return JsonConverter.toJsonString(payload);
    }
}
