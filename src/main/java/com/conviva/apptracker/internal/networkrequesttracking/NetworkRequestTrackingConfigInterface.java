package com.conviva.apptracker.internal.networkrequesttracking;

import java.util.Set;

/**
 * Read-only accessors for network request tracking settings; implementations decide how user and
 * remote values combine.
 */
public interface NetworkRequestTrackingConfigInterface {
    /**
     * Checks if Network request tracking is configured to be enabled.
     * By default, it returns the value configured by the user in NetworkRequestTrackingConfiguration
     * if remote config is not available.
     */
    boolean isNetworkRequestAutoTracking();

    int getMaxQueryParamsLength();

    Set<String> getBlockList();

    String getCollectedAttr();

    String getCollectBlockConditions();

    int getMaxRequestResponseBodySize();
}
