/*
 * Gives every event a mutable list of custom contexts and an optional true timestamp, both set
 * through chained builder methods, plus empty processing hooks that subclasses may override.
 */
package com.conviva.apptracker.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Tracker;
import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the events: holds the custom contexts and the true timestamp.
 */
public abstract class AbstractEvent implements Event {

    /**
     * List of custom contexts associated to the event.
     */
    @NonNull
    protected final List<SelfDescribingJson> customContexts = new ArrayList<>();

    /**
     * The true timestamp of the event, when the device time is not reliable.
     */
    @Nullable
    protected Long trueTimestamp;

    // --- Builder

    /**
     * Adds custom contexts to the event.
     *
     * @param contexts the contexts to add; null is ignored
     * @return itself
     */
    @NonNull
    public AbstractEvent contexts(@Nullable List<SelfDescribingJson> contexts) {
        if (contexts != null) {
            // Appends rather than replaces, so calling contexts twice keeps the entries of both
            // lists.
            customContexts.addAll(contexts);
        }
        return this;
    }

    /**
     * Sets the true timestamp of the event.
     *
     * @param trueTimestamp the true timestamp in milliseconds, or null
     * @return itself
     */
    @NonNull
    public AbstractEvent trueTimestamp(@Nullable Long trueTimestamp) {
        // Passing null clears a timestamp that was set earlier.
        this.trueTimestamp = trueTimestamp;
        return this;
    }

    // --- Event

    @NonNull
    @Override
    public List<SelfDescribingJson> getContexts() {
        // Returns the live list, so changes made through it alter the event's contexts.
        return customContexts;
    }

    @Nullable
    @Override
    public Long getTrueTimestamp() {
        return trueTimestamp;
    }

    /**
     * Both processing hooks do nothing here, so a subclass overrides only the one it needs.
     */
    @Override
    public void beginProcessing(@NonNull Tracker tracker) {
    }

    @Override
    public void endProcessing(@NonNull Tracker tracker) {
    }
}
