/*
 * Keeps events in a linked list guarded by this object's monitor and gives each a new id from a
 * counter. The readers return the oldest events, by count or by total payload size, without
 * removing them. Events leave only through the remove methods, which take ids.
 */
package com.conviva.apptracker.emitter;

import androidx.annotation.NonNull;

import com.conviva.apptracker.payload.Payload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An EventStore that keeps the events in memory, in the order they were added. Ids increase
 * with every event added. Thread-safe.
 */
public class InMemoryEventStore implements EventStore {

    private final LinkedList<EmitterEvent> events = new LinkedList<>();
    /**
     * Pre-incremented, so the first id is 1. removeAllEvents does not reset it, so ids are never
     * reused within one instance.
     */
    private long lastId = 0;

    @Override
    public synchronized void add(@NonNull Payload payload) {
        events.add(new EmitterEvent(payload, ++lastId));
    }

    @Override
    public synchronized boolean removeEvent(long id) {
        Iterator<EmitterEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            // Ids are unique, so the first match is the only one and the scan stops there.
            if (iterator.next().getEventId() == id) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeEvents(@NonNull List<Long> ids) {
        // An empty id list removes nothing and reports false.
        if (ids.isEmpty()) {
            return false;
        }
        // A hash set makes each membership test constant time during the single pass. Ids not in
        // the store are ignored, and the result is true if at least one event was removed.
        Set<Long> toRemove = new HashSet<>(ids);
        boolean removed = false;
        Iterator<EmitterEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            if (toRemove.contains(iterator.next().getEventId())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAllEvents() {
        events.clear();
        return true;
    }

    @Override
    public synchronized long getSize() {
        return events.size();
    }

    /**
     * @return the oldest events, at most queryLimit of them
     */
    @NonNull
    @Override
    public synchronized List<EmitterEvent> getEmittableEvents(int queryLimit) {
        List<EmitterEvent> result = new ArrayList<>();
        for (EmitterEvent event : events) {
            // The size is checked before adding, so a queryLimit of 0 or less returns an empty
            // list.
            if (result.size() >= queryLimit) {
                break;
            }
            result.add(event);
        }
        return result;
    }

    /**
     * @return the oldest events whose payload sizes add up to at most byteLimitGroup; the oldest
     * event is returned even when it alone is larger (empty only when the store is)
     */
    @NonNull
    @Override
    public synchronized List<EmitterEvent> getEmittableEventsBySizeLimit(int byteLimitGroup) {
        List<EmitterEvent> result = new ArrayList<>();
        long total = 0;
        for (EmitterEvent event : events) {
            long size = event.getPayload().getByteSize();
            // The !result.isEmpty() test always admits the first event. For example, with a limit
            // of 1000 and sizes 300, 500 and 400, totals 300 and 800 fit but 800 + 400 = 1200 does
            // not, so two events come back. The scan stops at the first event that does not fit
            // rather than looking for smaller ones later.
            if (!result.isEmpty() && total + size > byteLimitGroup) {
                break;
            }
            result.add(event);
            total += size;
        }
        return result;
    }

    /**
     * Nothing to release for a store in memory; the events stay.
     */
    @Override
    public void close() {
    }
}
