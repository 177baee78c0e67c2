package com.conviva.apptracker.internal.traceparent;

import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.constants.TrackerConstants;

import java.util.Set;

/**
 * The interface for the client-facing {@link com.conviva.apptracker.configuration.TraceparentGenerationConfiguration}
 * and internal {@link TraceparentGenerationConfigurationUpdate} to enforce the same
 * getters.
 */
public interface TraceparentGenerationConfigurationInterface {
    boolean getEnabled();

    boolean getForceApply();

    /**
     * The set of target URLs may be null.
     */
    @Nullable
    Set<String> getTargetUrl();

    TrackerConstants.ConfigPreference getPreference();
}
