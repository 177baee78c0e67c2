package com.conviva.apptracker.event;

import androidx.annotation.NonNull;

/**
 * Base of the primitive events: their data is sent at the top level of the event payload, and
 * the event is named by its "e" field.
 */
public abstract class AbstractPrimitive extends AbstractEvent {

    /**
     * @return the name of the event (the payload's "e" field)
     */
    @NonNull
    public abstract String getName();
}
