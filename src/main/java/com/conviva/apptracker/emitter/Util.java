/*
 * Decides whether an event must be sent urgently, and holds the emitter's batching, byte-limit and
 * flush-level constants. isUrgentEvent takes the name of a primitive event or the schema of a
 * self-describing one. It pulls out the second slash-separated segment through getEventType and
 * matches it against a set the caller supplies, such as the one getRequiredUrgentEvents builds.
 */
package com.conviva.apptracker.emitter;

import androidx.annotation.IntDef;

import com.conviva.apptracker.event.AbstractPrimitive;
import com.conviva.apptracker.event.AbstractSelfDescribing;
import com.conviva.apptracker.event.Event;
import com.conviva.apptracker.internal.tracker.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

public class Util {

    public static final long BYTE_LIMIT_POST_BATCHING_ENABLED = 250 * 1000; // 250KB
    public static final long BYTE_LIMIT_POST_BATCHING_DISABLED = 40 * 1000; // 40KB
    public static final int BATCHING_INTERVAL_DEFAULT = 5; // seconds
    public static final boolean BATCHING_ENABLED_DEFAULT = true;
    public static final int BATCHING_TIMER_JITTER_RANGE = 6;
    public static final String URGENT_EVENT_REQUIRED_APPLICATION_ERROR = "ae";
    public static final String URGENT_EVENT_REQUIRED_APPLICATION_BACKGROUND = "abg";
    public static final String URGENT_EVENT_RAW_EVENT = "re";
    public static final int FLUSH_ONLY_WHEN_EXCEED_LIMIT = 0;
    public static final int FLUSH_ONCE = 1;
    public static final int FLUSH_ALL = 2;

    /**
     * SOURCE retention means this annotation only lets lint limit int parameters to the three
     * flush constants; it is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FLUSH_ONLY_WHEN_EXCEED_LIMIT, FLUSH_ONCE, FLUSH_ALL})
    public @interface EventsFlushLevel {
    }

    /**
     * Builds a new mutable set on each call with the two URGENT_EVENT_REQUIRED_* codes, so a
     * caller may add to it without affecting later calls.
     */
    public static Set<String> getRequiredUrgentEvents() {
        Set<String> urgentEvents = new HashSet<>();
        urgentEvents.add(URGENT_EVENT_REQUIRED_APPLICATION_ERROR);
        urgentEvents.add(URGENT_EVENT_REQUIRED_APPLICATION_BACKGROUND);
        return urgentEvents;
    }

    public static boolean isUrgentEvent(Event event, Set<String> urgentEventList) {
        // An event of neither base type leaves this null, which getEventType turns into null, so
        // such an event is never urgent.
        String schemaStr = null;
        if (event instanceof AbstractPrimitive) {
            schemaStr = ((AbstractPrimitive) event).getName();
        } else if (event instanceof AbstractSelfDescribing) {
            schemaStr = ((AbstractSelfDescribing) event).getSchema();
        }
        String eventType = getEventType(schemaStr);
        if (eventType == null) return false;
        // The raw-event segment is shared by many events, so urgency is decided by the payload's
        // "name" value instead; a missing or non-String name gives false.
        if (eventType.equals(URGENT_EVENT_RAW_EVENT)) {
            Object eventName = event.getDataPayload().get("name");
            return eventName instanceof String && urgentEventList.contains(eventName);
        }
        return urgentEventList.contains(eventType);
    }

    // Returns the event type segment of a schema string.
    // eg: cv/ae/1-0-0 => ae
    private static String getEventType(String schema) {
        if (schema == null || schema.isEmpty()) {
            return null;
        }
        try {
            String[] schemaData = schema.split("/");
            // At least three segments are needed. "cv/ae" yields null, while
            // "iglu:com.conviva/di/jsonschema/1-0-4" splits into four parts and yields "di".
            if (schemaData.length <= 2) {
                return null;
            }
            return schemaData[1];
        } catch (Exception e) {
            Logger.e("Emitter Util", " Fail to parse schema: " + e.getLocalizedMessage());
            return null;
        }
    }
}
