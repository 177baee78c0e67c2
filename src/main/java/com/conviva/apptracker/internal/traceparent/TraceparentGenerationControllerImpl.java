package com.conviva.apptracker.internal.traceparent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.TraceparentGenerationController;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;

import java.util.Set;

/**
 * An implementation of {@link TraceparentGenerationController}. The method getters
 * have nullability contracts in place and return either server or default configuration.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TraceparentGenerationControllerImpl extends Controller implements TraceparentGenerationController {
    public TraceparentGenerationControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    /**
     * The update is fetched from the service provider on every call, so each getter reads the
     * current one.
     */
    @NonNull
    private TraceparentGenerationConfigurationUpdate getDirtyConfig() {
        return serviceProvider.getTraceparentGenerationConfigurationUpdate();
    }

    @Override
    public boolean getEnabled() {
        // This honours enabledUpdated and falls back to sourceConfig when it is unset.
        return getDirtyConfig().getEnabled();
    }

    @Nullable
    @Override
    public Set<String> getTargetUrl() {
        // Like getEnabled, this falls back to sourceConfig while the target URLs are not updated.
        return getDirtyConfig().getTargetUrlsList();
    }

    @Override
    public boolean getForceApply() {
        return getDirtyConfig().getForceApply();
    }

    @Override
    @Nullable
    public TrackerConstants.ConfigPreference getPreference() {
        return getDirtyConfig().getPreference();
    }
}
