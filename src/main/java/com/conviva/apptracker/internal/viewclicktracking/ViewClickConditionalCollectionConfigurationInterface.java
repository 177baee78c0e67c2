package com.conviva.apptracker.internal.viewclicktracking;

/**
 * Getters for the view click conditional collection configuration.
 */
public interface ViewClickConditionalCollectionConfigurationInterface {
    /**
     * Read-only view of the settings; no setters are declared here.
     */
    boolean isViewClickAutoTracking();
    String getCollectBlockConditions();
}
