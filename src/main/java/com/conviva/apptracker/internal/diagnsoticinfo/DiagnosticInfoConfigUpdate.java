/*
 * Lets an attached source configuration override the diagnostic settings. Each getter delegates to
 * sourceConfig when it is present and otherwise returns the superclass's own value.
 */
package com.conviva.apptracker.internal.diagnsoticinfo;

import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.DiagnosticInfoConfiguration;

public class DiagnosticInfoConfigUpdate extends DiagnosticInfoConfiguration {
    @Nullable
    public DiagnosticInfoConfiguration sourceConfig;

    @Override
    public boolean isEnabled() {
        return sourceConfig == null ? super.isEnabled() : sourceConfig.isEnabled();
    }

    @Override
    public int getLimitPerMinute() {
        return sourceConfig == null ? super.getLimitPerMinute() : sourceConfig.getLimitPerMinute();
    }
}
