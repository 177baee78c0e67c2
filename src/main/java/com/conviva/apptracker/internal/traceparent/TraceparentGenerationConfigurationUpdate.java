package com.conviva.apptracker.internal.traceparent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.TraceparentGenerationConfiguration;

import java.util.Set;

/**
 * The class represents dirty traceparent generation configurations. It stores an instance
 * of the client-facing {@link com.conviva.apptracker.configuration.TraceparentGenerationConfiguration} that updates internally.
 * As the class is written with field default nullability contracts in place it
 * returns default configurations if needed.
 */
public class TraceparentGenerationConfigurationUpdate extends TraceparentGenerationConfiguration {
    @Nullable
    public TraceparentGenerationConfiguration sourceConfig;

    /**
     * While a flag is false and sourceConfig is set, the matching getter reads from sourceConfig
     * instead of this object's own field.
     */
    public boolean targetUrlsUpdated;
    public boolean enabledUpdated;

    @NonNull
    public Set<String> getTargetUrlsList() {
        // For example, with sourceConfig set and targetUrlsUpdated false, this returns
        // sourceConfig.targetUrl. Otherwise it returns this object's own targetUrl.
        return sourceConfig != null && !targetUrlsUpdated ? sourceConfig.targetUrl : targetUrl;
    }

    @Override
    public boolean getEnabled() {
        return sourceConfig != null && !enabledUpdated ? sourceConfig.enabled : enabled;
    }

}
