/*
 * Declares runtime read and write access to the tracker's app id, which TrackerControllerImpl
 * implements by delegating to the tracker.
 */
package com.conviva.apptracker.internal.tracker;

import androidx.annotation.NonNull;

/**
 * Tracker settings that can be read and changed at runtime.
 */
public interface TrackerConfigurationInterface {

    /**
     * @return the app id, sent as "aid" with every event.
     */
    @NonNull
    String getAppId();

    void setAppId(@NonNull String appId);
}
