/*
 * Wraps a caller-named event and its JSON text as a self-describing event: the constructor passes
 * both values to Preconditions.checkNotNull before storing them, and getDataPayload places them
 * under "name" and "data".
 */
package com.conviva.apptracker.event;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class UnStructured extends AbstractSelfDescribing {
    @NonNull
    public String eventName;
    @NonNull
    public String jsonPayload;

    public UnStructured(@NonNull String eventName, @NonNull String jsonPayload) {
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(jsonPayload);

        this.eventName = eventName;
        this.jsonPayload = jsonPayload;
    }

    /**
     * Function to get data payload from user payload
     *
     * @return user payload
     */
    @NonNull
    @Override
    public Map<String, Object> getDataPayload() {
        Map<String, Object> dataPayload = new HashMap<>();
        dataPayload.put("name", eventName);
        // The JSON text goes in as a string, not parsed; because both fields are public and
        // mutable, the payload reflects their values at the time this runs.
        dataPayload.put("data", jsonPayload);

        return dataPayload;
    }

    @NonNull
    @Override
    public String getSchema() {
        return "cv/re/1-0-1";
    }
}
