package com.conviva.apptracker.emitter;

import androidx.annotation.NonNull;

import com.conviva.apptracker.payload.Payload;

import java.util.List;

/**
 * A common interface for a storage mechanism for events before they are sent
 * to a collector
 *
 */
public interface EventStore {

    /**
     * Add a Payload to the storage mechanism.
     *
     * @param payload The payload to be inserted
     */
    void add(@NonNull Payload payload);

    /**
     * Removes an existing event from the storage by the event's id
     *
     * @param id The identifier of the event
     * @return If the removal was successful, true
     */
    boolean removeEvent(long id);

    /**
     * Removes an existing set of events from the storage by the event's id
     *
     * @param ids The list of identifiers of the events
     * @return If the removal was successful, true
     */
    boolean removeEvents(@NonNull List<Long> ids);

    /**
     * Removes all events from the storage
     *
     * @return If the removal of all events was successful, true
     */
    boolean removeAllEvents();

    /**
     * Returns the number of rows stored in the event store
     *
     * @return size of current event store
     */
    long getSize();

    /**
     * Gets a chunk of events from this event store
     *
     * @param queryLimit amount of EmitterEvent query limit
     * @return List of constructed event payloads
     */
    @NonNull
    List<EmitterEvent> getEmittableEvents(int queryLimit);

    /**
     * Gets a group of events from this event store that is not greater than the given byte limit for group.
     *
     * @param byteLimitGroup byte limit for the group
     * @return List of constructed event payloads
     */
    @NonNull
    List<EmitterEvent> getEmittableEventsBySizeLimit(int byteLimitGroup);

    /**
     * "Closes" the storage mechanism
     */
    void close();
}
