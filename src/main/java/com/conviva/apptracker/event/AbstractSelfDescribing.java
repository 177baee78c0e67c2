package com.conviva.apptracker.event;

import androidx.annotation.NonNull;

/**
 * Base of the self-describing events: their data is sent with the schema that describes it.
 */
public abstract class AbstractSelfDescribing extends AbstractEvent {

    /**
     * @return the schema of the event's data
     */
    @NonNull
    public abstract String getSchema();
}
