package com.conviva.apptracker.internal.viewclicktracking;

import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.ViewClickConditionalCollectionConfiguration;

/**
 * Configuration update that returns the values of the source configuration
 * when one is set, and its own values otherwise.
 */
public class ViewClickConditionalCollectionConfigUpdate extends ViewClickConditionalCollectionConfiguration {
    /**
     * When set, every getter reads from this source and the inherited values are ignored. When
     * null, the inherited values are used.
     */
    @Nullable
    public ViewClickConditionalCollectionConfiguration sourceConfig;

    @Override
    public boolean isViewClickAutoTracking()
    {
        if (sourceConfig == null) {
            return super.isViewClickAutoTracking();
        }
        return sourceConfig.isViewClickAutoTracking();
    }

    @Override
    public String getCollectBlockConditions()
    {
        if (sourceConfig == null) {
            return super.getCollectBlockConditions();
        }
        return sourceConfig.getCollectBlockConditions();
    }
}
