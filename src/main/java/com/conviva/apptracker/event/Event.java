package com.conviva.apptracker.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Tracker;
import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.List;
import java.util.Map;

/**
 * Unified data structure representing an event in the Conviva Technical data model.
 * All trackable events have a mandatory payload and a mandatory context array.
 *
 * The payload primarily contains the event-specific parameters.
 * The context contains additional information attached to the event.
 */
public interface Event {
    /**
     * Returns the payload for this event as a map of key-value pairs.
     *
     * @return The payload as a map.
     */
    @NonNull
    Map<String, Object> getDataPayload();

    /**
     * Returns the contexts attached to this event.
     *
     * Each context object consists of a Self Describing JSON.
     *
     * @return events contexts
     */
    @NonNull
    List<SelfDescribingJson> getContexts();

    /**
     * Gets the true timestamp which should be attached to this event.
     *
     * @return The true timestamp of this event
     */
    @Nullable
    Long getTrueTimestamp();

    /**
     * This method is called when the event is actually going to be tracked on the passed tracker.
     *
     * @param tracker The Tracker to which this event is about to be dispatched
     */
    void beginProcessing(@NonNull Tracker tracker);

    /**
     * This method is called after the event has been processed on the passed tracker.
     *
     * @param tracker The Tracker to which this event was dispatched
     */
    void endProcessing(@NonNull Tracker tracker);
}
