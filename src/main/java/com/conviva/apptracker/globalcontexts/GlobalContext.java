/*
 * Supplies the extra contexts for an event from one of three sources fixed by the constructor: a
 * static list, a ContextGenerator with its own filter, or a FunctionalGenerator with an optional
 * FunctionalFilter. generateContexts is the only entry point. It applies the filter, then returns
 * a fresh list from the chosen source, or an empty list when the event is filtered out or anything
 * throws. Non-empty results are new lists, so the stored static contexts cannot be changed through
 * them.
 */
package com.conviva.apptracker.globalcontexts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.tracker.InspectableEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contexts added to every tracked event they apply to. They are either static (the same list for
 * every event) or generated for each event by a {@link ContextGenerator} or a
 * {@link FunctionalGenerator}. A {@link FunctionalFilter} (or the ContextGenerator's own
 * filterEvent) decides which events get them.
 */
public class GlobalContext {

    private static final String TAG = GlobalContext.class.getSimpleName();

    @NonNull
    private final List<SelfDescribingJson> staticContexts;
    @Nullable
    private final ContextGenerator contextGenerator;
    @Nullable
    private final FunctionalGenerator functionalGenerator;
    @Nullable
    private final FunctionalFilter filter;

    // --- Constructors

    /**
     * @param staticContexts the contexts added to every event.
     */
    public GlobalContext(@NonNull List<SelfDescribingJson> staticContexts) {
        this(staticContexts, null);
    }

    /**
     * @param staticContexts the contexts added to the events the filter accepts.
     * @param filter         decides which events get the contexts; null for all of them.
     */
    public GlobalContext(@NonNull List<SelfDescribingJson> staticContexts, @Nullable FunctionalFilter filter) {
        // The caller's list is copied, so later changes to it do not reach this context.
        this.staticContexts = new ArrayList<>(staticContexts);
        this.contextGenerator = null;
        this.functionalGenerator = null;
        this.filter = filter;
    }

    /**
     * @param generator generates the contexts of the events its filterEvent accepts.
     */
    public GlobalContext(@NonNull ContextGenerator generator) {
        // The ContextGenerator carries its own filter, so the filter field stays null here.
        this.staticContexts = new ArrayList<>();
        this.contextGenerator = generator;
        this.functionalGenerator = null;
        this.filter = null;
    }

    /**
     * @param generator generates the contexts of each event.
     */
    public GlobalContext(@NonNull FunctionalGenerator generator) {
        this(generator, null);
    }

    /**
     * @param generator generates the contexts of the events the filter accepts.
     * @param filter    decides which events get contexts; null for all of them.
     */
    public GlobalContext(@NonNull FunctionalGenerator generator, @Nullable FunctionalFilter filter) {
        // staticContexts is set to an empty list rather than null, which keeps the field @NonNull
        // for every constructor.
        this.staticContexts = new ArrayList<>();
        this.contextGenerator = null;
        this.functionalGenerator = generator;
        this.filter = filter;
    }

    // --- Methods

    /**
     * Returns the contexts for an event: none when the event is filtered out or a generator
     * fails, which is logged.
     *
     * @param event the event about to be tracked.
     * @return the contexts to add to the event.
     */
    @NonNull
    public List<SelfDescribingJson> generateContexts(@NonNull InspectableEvent event) {
        try {
            // The ContextGenerator branch is tried first and returns in both cases, so the filter
            // field never applies to it.
            if (contextGenerator != null) {
                if (!contextGenerator.filterEvent(event)) {
                    // Collections.emptyList is immutable, so an empty result cannot be added to.
                    return Collections.emptyList();
                }
                return copyOf(contextGenerator.generateContexts(event));
            }
            // A null filter accepts every event. When the filter rejects an event, neither the
            // generator nor the static list is used.
            if (filter != null && !filter.apply(event)) {
                return Collections.emptyList();
            }
            if (functionalGenerator != null) {
                return copyOf(functionalGenerator.apply(event));
            }
            // Reached only for static contexts; returning a copy keeps callers from altering the
            // stored list.
            return new ArrayList<>(staticContexts);
        } catch (Exception e) {
            // An exception from a filter or generator is logged with its stack trace and does not
            // propagate to the caller.
            Logger.e(TAG, "Global context generation failed: " + e.getLocalizedMessage(), e);
            return Collections.emptyList();
        }
    }

    // --- Private

    @NonNull
    private static List<SelfDescribingJson> copyOf(@Nullable List<SelfDescribingJson> contexts) {
        // Drops null entries and treats a null list as empty: a generator returning [a, null, b]
        // gives [a, b].
        List<SelfDescribingJson> result = new ArrayList<>();
        if (contexts != null) {
            for (SelfDescribingJson context : contexts) {
                if (context != null) {
                    result.add(context);
                }
            }
        }
        return result;
    }
}
