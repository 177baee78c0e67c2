package com.conviva.apptracker.internal.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface to enable debugging. The interface has getters that expose the
 * internal state of the tracker.
 */
public interface TrackerStateSnapshot {
    /**
     * May return null, so callers must check before reading the state.
     */
    @Nullable State getState(@NonNull String folderName);
}
