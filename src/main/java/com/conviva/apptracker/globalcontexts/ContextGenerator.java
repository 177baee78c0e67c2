package com.conviva.apptracker.globalcontexts;

import androidx.annotation.NonNull;

import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.tracker.InspectableEvent;

import java.util.List;

/**
 * Responsible for generating Contexts
 */
public interface ContextGenerator {
    /**
     * Global Context Generator returning a list of SelfDescribingJson for a given event
     * @param event the given input
     * @return the generated context list
     */
    @NonNull
    List<SelfDescribingJson> generateContexts(@NonNull InspectableEvent event);

    /**
     * Event filtering method combined with global contexts
     * @param event inputted event
     * @return true if the event is accepted by the current filtration
     */
    boolean filterEvent(@NonNull InspectableEvent event);
}
