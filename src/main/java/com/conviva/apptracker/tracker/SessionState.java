/*
 * Holds an immutable snapshot of one session: its id, the previous session's id, the session and
 * event counters, the user id, the storage mechanism and the first event's id and time. Every
 * value is given to the constructor and no setter exists, so a changed session needs a new
 * instance. getSessionContext turns the snapshot into the key-value data of the session context,
 * and toString prints that same map.
 */
package com.conviva.apptracker.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.State;

import java.util.HashMap;
import java.util.Map;

/**
 * A snapshot of the session: which session an event belongs to and its place in it.
 * The values are those of the session context (schema TrackerConstants.SESSION_SCHEMA).
 */
public class SessionState implements State {

    // --- Keys of the session context data

    public static final String PARAM_USER_ID = "userId";
    /**
     * These strings are the exact keys written by getSessionContext; renaming one changes the keys
     * of the context data.
     */
    public static final String PARAM_SESSION_ID = "sessionId";
    public static final String PARAM_PREVIOUS_SESSION_ID = "previousSessionId";
    public static final String PARAM_SESSION_INDEX = "sessionIndex";
    public static final String PARAM_STORAGE_MECHANISM = "storageMechanism";
    public static final String PARAM_FIRST_EVENT_ID = "firstEventId";
    public static final String PARAM_FIRST_EVENT_TIMESTAMP = "firstEventTimestamp";
    public static final String PARAM_EVENT_INDEX = "eventIndex";

    @NonNull
    private final String firstEventId;
    @Nullable
    private final String firstEventTimestamp;
    @NonNull
    private final String sessionId;
    @Nullable
    private final String previousSessionId;
    /**
     * A plain int, so it is always present in the context, unlike the nullable strings.
     */
    private final int sessionIndex;
    @NonNull
    private final String userId;
    @NonNull
    private final String storage;
    private final int eventIndex;

    public SessionState(@NonNull String firstEventId,
                        @Nullable String firstEventTimestamp,
                        @NonNull String sessionId,
                        @Nullable String previousSessionId,
                        int sessionIndex,
                        @NonNull String userId,
                        @NonNull String storage,
                        int eventIndex) {
        this.firstEventId = firstEventId;
        this.firstEventTimestamp = firstEventTimestamp;
        this.sessionId = sessionId;
        this.previousSessionId = previousSessionId;
        this.sessionIndex = sessionIndex;
        this.userId = userId;
        this.storage = storage;
        this.eventIndex = eventIndex;
    }

    // --- Getters

    /**
     * @return the id of the first event of the session.
     */
    @NonNull
    public String getFirstEventId() {
        return firstEventId;
    }

    /**
     * @return the device time of the first event of the session (ISO 8601, UTC).
     */
    @Nullable
    public String getFirstEventTimestamp() {
        return firstEventTimestamp;
    }

    /**
     * @return the id (UUID) of the session.
     */
    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the id of the session before this one, or null for the first session.
     */
    @Nullable
    public String getPreviousSessionId() {
        return previousSessionId;
    }

    /**
     * @return the number of sessions so far, this one included (starts at 1).
     */
    public int getSessionIndex() {
        return sessionIndex;
    }

    /**
     * @return the id (UUID) of the installation the sessions belong to.
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * @return where the session state is kept.
     */
    @NonNull
    public String getStorage() {
        return storage;
    }

    /**
     * @return the number of events in the session so far (the first event has index 1).
     */
    public int getEventIndex() {
        return eventIndex;
    }

    /**
     * @return the data of the session context.
     */
    @NonNull
    public Map<String, Object> getSessionContext() {
        // A new map is built on each call, so callers can change it without touching this state.
        Map<String, Object> map = new HashMap<>();
        map.put(PARAM_USER_ID, userId);
        map.put(PARAM_SESSION_ID, sessionId);
        // previousSessionId is put even when null, so the first session's context holds an
        // explicit null, which JsonConverter writes as JSON null; firstEventTimestamp instead is
        // left out when null.
        map.put(PARAM_PREVIOUS_SESSION_ID, previousSessionId);
        // sessionIndex and eventIndex go in as Integer values, so they serialize as JSON numbers
        // rather than strings.
        map.put(PARAM_SESSION_INDEX, sessionIndex);
        map.put(PARAM_STORAGE_MECHANISM, storage);
        map.put(PARAM_FIRST_EVENT_ID, firstEventId);
        if (firstEventTimestamp != null) {
            map.put(PARAM_FIRST_EVENT_TIMESTAMP, firstEventTimestamp);
        }
        map.put(PARAM_EVENT_INDEX, eventIndex);
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the class name followed by the map's own text, e.g. SessionState{sessionId=...,
        // ...}; the keys come in HashMap order, which is not fixed.
        return "SessionState" + getSessionContext();
    }
}
