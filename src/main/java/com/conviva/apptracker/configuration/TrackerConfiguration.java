/*
 * Holds the app id, with a JSON constructor that can override the id passed in and a copy() that
 * rebuilds the instance from the id alone.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.TrackerConfigurationInterface;

import org.json.JSONObject;

/**
 * Tracker settings: the app id (the app name given to createTracker).
 */
public class TrackerConfiguration implements TrackerConfigurationInterface, Configuration {

    @NonNull
    private String appId;

    /**
     * @param appId the app id, sent as "aid" with every event.
     */
    public TrackerConfiguration(@NonNull String appId) {
        this.appId = appId;
    }

    /**
     * Uses the key "appId". A missing or empty value keeps the given appId; a failure is logged
     * and keeps it too.
     */
    public TrackerConfiguration(@NonNull String appId, @NonNull JSONObject config) {
        // Setting the given appId first keeps the @NonNull field filled when the JSON lacks a
        // usable appId or reading it throws. For example, appId "shop" with {"appId": ""} stays
        // "shop".
        this(appId);
        try {
            // has and isNull keep a JSON null from being read as the string "null".
            if (config.has("appId") && !config.isNull("appId")) {
                String value = config.getString("appId");
                if (!value.isEmpty()) {
                    this.appId = value;
                }
            }
        } catch (Exception e) {
            String TAG = TrackerConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in TrackerConfiguration :: " + e.getLocalizedMessage());
        }
    }

    @NonNull
    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setAppId(@NonNull String appId) {
        // There is no empty check here, unlike the JSON path.
        this.appId = appId;
    }

    @NonNull
    @Override
    public Configuration copy() {
        // appId is the only field, so the single-argument constructor reproduces the instance.
        return new TrackerConfiguration(appId);
    }
}
