/*
 * Manages the tracker's tagged global contexts. Tags are read from the tracker. An add is checked
 * against the existing tags before it is passed on. A removal is passed to the tracker by tag.
 * This class keeps no state apart from the service provider, so the tracker remains the only
 * holder of the contexts.
 */
package com.conviva.apptracker.internal.globalcontexts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.GlobalContextsController;
import com.conviva.apptracker.globalcontexts.GlobalContext;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;
import com.conviva.apptracker.internal.tracker.Tracker;

import java.util.Set;

/**
 * An implementation of {@link GlobalContextsController} over the tracker's global contexts.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GlobalContextsControllerImpl extends Controller implements GlobalContextsController {

    private static final String TAG = GlobalContextsControllerImpl.class.getSimpleName();

    public GlobalContextsControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    @NonNull
    @Override
    public Set<String> getTags() {
        // Returns the tracker's set as it stands; no copy is made here.
        return getTracker().getGlobalContextTags();
    }

    /**
     * A tag already in use is refused: remove its global context first.
     */
    @Override
    public boolean add(@NonNull String tag, @NonNull GlobalContext context) {
        Tracker tracker = getTracker();
        // Checked here so that a duplicate gets a debug log and false. If tag "a" is added twice,
        // the second call returns false and the first context stays in place.
        if (tracker.getGlobalContextTags().contains(tag)) {
            Logger.d(TAG, "A global context with the tag " + tag + " is already added");
            return false;
        }
        // When the tag is new, the result is whatever the tracker's addGlobalContext returns.
        return tracker.addGlobalContext(context, tag);
    }

    @Nullable
    @Override
    public GlobalContext remove(@NonNull String tag) {
        // May return null, as the annotation allows, for example when the tracker has nothing to
        // remove under this tag.
        return getTracker().removeGlobalContext(tag);
    }

    // --- Private

    @NonNull
    private Tracker getTracker() {
        return serviceProvider.getTracker();
    }
}
