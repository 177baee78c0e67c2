package com.conviva.apptracker.globalcontexts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.tracker.InspectableEvent;

import java.util.List;

/**
 * Custom context generator that is functional which is used whenever you want to
 * add a lambda statement or there is a custom function for the generator
 */
public abstract class FunctionalGenerator {

    /**
     * Placeholder for generating custom contexts
     *
     * @return SelfDescribing Json check if there is a value
     */
    @Nullable
    public abstract List<SelfDescribingJson> apply(@NonNull InspectableEvent event);
}
