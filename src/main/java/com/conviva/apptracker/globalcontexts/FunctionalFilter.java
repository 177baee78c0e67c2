package com.conviva.apptracker.globalcontexts;

import androidx.annotation.NonNull;

import com.conviva.apptracker.tracker.InspectableEvent;

/**
 * Extend this and implement apply for filtering that goes beyond the built-in options.
 */
public abstract class FunctionalFilter {

    /**
     * Custom Filter for something that is beyond the provided functionality
     *
     * @param event is the given information
     * @return true if the event is accepted
     */
    public abstract boolean apply(@NonNull InspectableEvent event);
}
