/*
 * Wraps CustomEventConfiguration with an optional source. When sourceConfig is set, both getters
 * read that object's blocklist and enabled flag. When it is null, they fall back to this object's
 * own inherited fields.
 */
package com.conviva.apptracker.internal.customevent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.CustomEventConfiguration;

import java.util.Set;

public class CustomEventConfigurationUpdate extends CustomEventConfiguration {
    @Nullable
    public CustomEventConfiguration sourceConfig;

    @NonNull
    @Override
    public Set<String> getCustomEventBlockList() {
        if (sourceConfig == null) {
            return blocklist;
        }
        return sourceConfig.blocklist;
    }

    public boolean isCustomEventTrackingEnabled() {
        if (sourceConfig == null) {
            return enabled;
        }
        return sourceConfig.enabled;
    }
}
