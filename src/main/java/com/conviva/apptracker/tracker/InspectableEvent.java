package com.conviva.apptracker.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The properties of an event that global contexts (their generators and filters) can inspect
 * before the event is sent.
 */
public interface InspectableEvent {

    /**
     * @return the schema of a self-describing event, or null for a primitive event.
     */
    @Nullable
    String getSchema();

    /**
     * @return the name of a primitive event, or null for a self-describing event.
     */
    @Nullable
    String getName();

    /**
     * @return the event's data payload.
     */
    @NonNull
    Map<String, Object> getPayload();
}
