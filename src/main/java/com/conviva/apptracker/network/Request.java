/*
 * A value object read by OkHttpNetworkConnection. payload is what gets sent, emitterEventIds lets
 * a result be matched to stored events, and oversize is copied into each RequestResult. The
 * single-event constructors keep the given payload as it is, while the list constructor builds a
 * batch payload from copies of the events.
 */
package com.conviva.apptracker.network;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.payload.Payload;
import com.conviva.apptracker.payload.TrackerPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the collector: a payload and the ids of the stored events it carries.
 */
public class Request {

    /**
     * A single event's payload, or for a batch {"schema": SCHEMA_PAYLOAD_DATA, "data": [events]}.
     */
    @NonNull
    public final Payload payload;
    /**
     * For a batch the ids are copied as given, and nothing pairs them with the payloads. Callers
     * must pass them in the same order and number as the payloads.
     */
    @NonNull
    public final List<Long> emitterEventIds;
    /**
     * True when the payload is larger than the byte limit: it is sent once and then dropped.
     */
    public final boolean oversize;

    /**
     * A request for a single event (GET, or POST where the connection wraps it).
     *
     * @param payload the event's payload
     * @param id      the event's id in the store
     */
    public Request(@NonNull Payload payload, long id) {
        this(payload, id, false);
    }

    /**
     * A request for a single event.
     *
     * @param payload  the event's payload
     * @param id       the event's id in the store
     * @param oversize whether the event is larger than the byte limit
     */
    public Request(@NonNull Payload payload, long id, boolean oversize) {
        this.payload = payload;
        // singletonList makes the id list fixed-size and unmodifiable.
        this.emitterEventIds = Collections.singletonList(id);
        this.oversize = oversize;
    }

    /**
     * A POST request carrying several events.
     *
     * @param payloads the events' payloads
     * @param ids      the events' ids in the store
     */
    public Request(@NonNull List<Payload> payloads, @NonNull List<Long> ids) {
        List<Map<String, Object>> data = new ArrayList<>(payloads.size());
        for (Payload eventPayload : payloads) {
            // A copy, so that what the connection adds at send time stays out of the store.
            data.add(new HashMap<>(eventPayload.getMap()));
        }
        TrackerPayload batch = new TrackerPayload();
        // These are the same keys and schema that buildPostRequest checks, so the connection sends
        // the listed events and does not wrap the batch again as a single event.
        batch.add("schema", TrackerConstants.SCHEMA_PAYLOAD_DATA);
        batch.add("data", data);
        this.payload = batch;
        this.emitterEventIds = new ArrayList<>(ids);
        // A batch is never marked oversize, so its result reports all its events as normal-sized.
        this.oversize = false;
    }
}
