/*
 * Pairs a payload with the store id later used to remove it; both are fixed once built.
 */
package com.conviva.apptracker.emitter;

import androidx.annotation.NonNull;

import com.conviva.apptracker.payload.Payload;

/**
 * A stored event: its payload and its id in the EventStore.
 */
public class EmitterEvent {

    @NonNull
    private final Payload payload;
    /**
     * Assigned by the store; removeEvent and removeEvents match on it.
     */
    private final long eventId;

    public EmitterEvent(@NonNull Payload payload, long eventId) {
        this.payload = payload;
        this.eventId = eventId;
    }

    @NonNull
    public Payload getPayload() {
        return payload;
    }

    public long getEventId() {
        return eventId;
    }
}
