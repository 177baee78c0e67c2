package com.conviva.apptracker.internal.remoteconfiguration;

/**
 * Where the configuration handed to the trackers comes from.
 */
public enum ConfigurationState {
    /**
     * Built from the app's own configurations (the fallback bundles).
     */
    DEFAULT,
    /**
     * A remote configuration fetched earlier and read back from the cache.
     */
    CACHED,
    /**
     * A remote configuration fetched just now.
     */
    FETCHED,
    /**
     * A fetch that gave nothing to apply; the message says why.
     */
    INVALID
}
