/*
 * Builds a self-describing event from a schema and its data, given either as a SelfDescribingJson
 * or as a schema and a map. Either way, the data ends up as a map returned by getDataPayload; data
 * from a SelfDescribingJson passes through toMap first.
 */
package com.conviva.apptracker.event;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.Preconditions;
import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A self-describing event built from a schema and its data.
 */
public class SelfDescribing extends AbstractSelfDescribing {

    private static final String TAG = SelfDescribing.class.getSimpleName();

    @NonNull
    private final String schema;
    @NonNull
    private final Map<String, Object> payload;

    /**
     * @param eventData the schema and the data of the event
     */
    public SelfDescribing(@NonNull SelfDescribingJson eventData) {
        Preconditions.checkNotNull(eventData);
        this.schema = eventData.getSchema();
        this.payload = toMap(eventData.getData());
    }

    /**
     * @param schema  the schema of the event
     * @param payload the data of the event
     */
    public SelfDescribing(@NonNull String schema, @NonNull Map<String, Object> payload) {
        Preconditions.checkNotNull(schema);
        Preconditions.checkNotNull(payload);
        this.schema = schema;
        // The map is stored as given, not copied, so later changes made by the caller show in the
        // event.
        this.payload = payload;
    }

    @NonNull
    @Override
    public Map<String, Object> getDataPayload() {
        return payload;
    }

    @NonNull
    @Override
    public String getSchema() {
        return schema;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) {
            // A map is returned as the same object, cast without a check and not copied.
            return (Map<String, Object>) data;
        }
        Map<String, Object> map = new HashMap<>();
        // A JSONObject is copied one level deep, since opt returns nested values as JSON types.
        // For example, {"a": {"b": 1}} gives a map whose "a" is still a JSONObject.
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
        } else if (data != null) {
            Logger.e(TAG, "Event data is not a map: " + data.getClass().getSimpleName());
        }
        return map;
    }
}
