/*
 * Wraps a NetworkRequestTrackingConfiguration so that, once sourceConfig is set, each getter
 * answers from that source instead of from this object's own values. With no source, each getter
 * falls back to the inherited behaviour. The block list is the one exception: it stays local while
 * blockListUpdated is true.
 */
package com.conviva.apptracker.internal.networkrequesttracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.NetworkRequestTrackingConfiguration;

import java.util.Set;

/**
 * Updates the network request tracking configuration parameters.
 */
public class NetworkRequestTrackingConfigUpdate
        extends NetworkRequestTrackingConfiguration {
    /**
     * When true, getBlockList returns this object's own blocklist even if a source is set.
     */
    public boolean blockListUpdated = false;
    @Nullable
    public NetworkRequestTrackingConfiguration sourceConfig;

    @Override
    @NonNull
    public Set<String> getBlockList() {
        return sourceConfig == null || blockListUpdated? blocklist : sourceConfig.getBlockList();
    }

    @Override
    public boolean isNetworkRequestAutoTracking() {
        // Reads the source's networkRequestAutotracking field directly rather than through its
        // getter.
        return sourceConfig == null ? super.isNetworkRequestAutoTracking() : sourceConfig.networkRequestAutotracking;
    }

    @Override
    @NonNull
    public String getCollectedAttr() {
        return sourceConfig == null ? super.getCollectedAttr() : sourceConfig.getCollectedAttr();
    }

    @Override
    @NonNull
    public String getCollectBlockConditions() {
        return sourceConfig == null ? super.getCollectBlockConditions() : sourceConfig.getCollectBlockConditions();
    }

    @Override
    public int getMaxQueryParamsLength() {
        return sourceConfig == null ? super.getMaxQueryParamsLength() : sourceConfig.getMaxQueryParamsLength();
    }

    @Override
    public int getMaxRequestResponseBodySize() {
        return sourceConfig == null ? super.getMaxRequestResponseBodySize() : sourceConfig.getMaxRequestResponseBodySize();
    }
}
