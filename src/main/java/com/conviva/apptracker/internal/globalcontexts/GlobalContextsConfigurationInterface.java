package com.conviva.apptracker.internal.globalcontexts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.globalcontexts.GlobalContext;

import java.util.Set;

/**
 * Global Contexts configurations tied to a tracker instance.
 */
public interface GlobalContextsConfigurationInterface {

    /**
     * The tags of the registered global contexts.
     *
     * @return The set of all currently attached global context tags.
     * May be empty if none are currently registered globally.
     */
    @NonNull Set<String> getTags();

    /**
     * Associates a global context with a tag string for lookup later.
     *
     * @param tag The unique tag with which this global context can be identified.
     * @param context The self-describing JSON for the global context.
     * @return true if the context was added.
     */
    boolean add(@NonNull String tag, @NonNull GlobalContext context);

    /**
     * Disassociates a global context from its tag identifier string.
     *
     * @param tag The unique tag associated with a global context.
     * @return The disassociated global context. Null if not found by this tag.
     */
    @Nullable GlobalContext remove(@NonNull String tag);
}
