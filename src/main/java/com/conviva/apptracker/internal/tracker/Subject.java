/*
 * Holds the user id that goes into every event payload. The Tracker calls getStandardPairs while
 * it builds each payload, and controllers change the id through the synchronized setter.
 */
package com.conviva.apptracker.internal.tracker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

/**
 * The user the tracked events are about. Its values are added to every event payload.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Subject {

    /**
     * The payload key of the user id.
     */
    public static final String UID = "uid";

    @Nullable
    private String userId;

    /**
     * @param context the app context.
     * @param config  the initial values, or null for none.
     */
    public Subject(@NonNull Context context, @Nullable SubjectConfigurationInterface config) {
        // With no configuration the user id stays null, so no uid pair is sent until setUserId is
        // called.
        if (config != null) {
            setUserId(config.getUserId());
        }
    }

    // --- Properties

    /**
     * @param userId the user id, or null (or empty) to send none.
     */
    public synchronized void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    public synchronized String getUserId() {
        return userId;
    }

    /**
     * @return the values added to every event payload: {"uid": userId} when a user id is set.
     */
    @NonNull
    public synchronized Map<String, String> getStandardPairs() {
        // A new map is built on every call, so the Tracker iterates its own copy and a later
        // setUserId cannot change a payload already being built.
        Map<String, String> pairs = new HashMap<>();
        // Null and empty ids are both left out. For example, "u1" gives {"uid": "u1"}, and ""
        // gives an empty map.
        if (userId != null && !userId.isEmpty()) {
            pairs.put(UID, userId);
        }
        return pairs;
    }
}
