/*
 * Takes a snapshot, at the moment it is built, of the configuration in force and of the sampling
 * decision. Version and cache refresh interval come from the given bundle or from fixed defaults,
 * the time from the wall clock, and the sampling fields from the given controlled ingestion or the
 * one held globally. All fields are public and mutable, so readers see whatever was last assigned.
 */
package com.conviva.apptracker.internal.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.configuration.ControlledIngestion;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.remoteconfiguration.FetchedConfigurationBundle;

/**
 * The configuration last applied to a tracker, as reported by the remote config entity and the
 * diagnostic info events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RemoteConfigState {

    /**
     * The applied configuration's version; DEFAULT_CONFIG_VERSION without a bundle.
     */
    @NonNull
    public String remoteConfigVersion;
    /**
     * When the configuration was applied, in ms since the epoch.
     */
    public long currentConfigAppliedTime;
    /**
     * Seconds between cache refreshes, taken from the bundle or from the default constant when
     * there is no bundle.
     */
    public int cacheRefreshIntervalInSec;
    /**
     * "cac" (cached), "rem" (fetched) or "def" (the app's own configuration).
     */
    @NonNull
    public String configSource;
    /**
     * The device's stored sampling number (1..99), or 0 when none is stored.
     */
    public int samplingRandomNumber;
    /**
     * Whether the device is sampled in, that is whether tracking is enabled, when this state was
     * made.
     */
    public boolean samplingStatus;
    /**
     * A SamplingDecision name.
     */
    @Nullable
    public String samplingDecision;
    /**
     * The percentage of devices sampled in ("sel" "pct").
     */
    public int samplingPercentage;

    /**
     * @param bundle              the applied configuration, or null.
     * @param appliedFrom         "cac", "rem" or "def".
     * @param controlledIngestion the applied controlled ingestion; null takes the one
     *                            ConvivaAppAnalytics holds.
     */
    public RemoteConfigState(@Nullable FetchedConfigurationBundle bundle,
                             @NonNull String appliedFrom,
                             @Nullable ControlledIngestion controlledIngestion) {
        this.remoteConfigVersion = bundle != null ? bundle.configurationVersion : TrackerConstants.DEFAULT_CONFIG_VERSION;
        // Wall-clock time, so it shifts if the device clock is changed.
        this.currentConfigAppliedTime = System.currentTimeMillis();
        this.cacheRefreshIntervalInSec = bundle != null ? bundle.cacheRefreshInterval : TrackerConstants.CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC;
        this.configSource = appliedFrom;
        // A null argument falls back to the globally held controlled ingestion, which must then
        // exist, because its fields are read right after.
        ControlledIngestion ci = controlledIngestion != null ? controlledIngestion : ConvivaAppAnalytics.getControlledIngestion();
        this.samplingRandomNumber = ci.getPreviousSavedNo();
        // Read from the global tracking state, not from ci, so it reflects tracking at
        // construction time.
        this.samplingStatus = ConvivaAppAnalytics.isTrackingEnabled();
        this.samplingDecision = ci.getSamplingDecision();
        // Taken from the percentage of ci's selection part.
        this.samplingPercentage = ci.getSel().getPct();
    }
}
