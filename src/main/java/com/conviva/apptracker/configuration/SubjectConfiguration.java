/*
 * Holds the optional user id of the tracked events, which can be set directly or from JSON and
 * copied into an independent instance.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.SubjectConfigurationInterface;

import org.json.JSONObject;

/**
 * The user the tracked events are about.
 */
public class SubjectConfiguration implements SubjectConfigurationInterface, Configuration {

    @Nullable
    private String userId;

    public SubjectConfiguration() {
    }

    /**
     * Uses the key "userId". A missing, null or empty value leaves the user id null.
     */
    public SubjectConfiguration(@NonNull JSONObject config) {
        try {
            // has and isNull are checked first because optString would turn a JSON null into the
            // text "null" and store it as an id.
            if (config.has("userId") && !config.isNull("userId")) {
                String value = config.getString("userId");
                if (!value.isEmpty()) {
                    this.userId = value;
                }
            }
        } catch (Exception e) {
            String TAG = SubjectConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in SubjectConfiguration :: " + e.getLocalizedMessage());
        }
    }

    @Nullable
    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(@Nullable String userId) {
        // Unlike the JSON constructor, this stores null and empty strings as given.
        this.userId = userId;
    }

    @NonNull
    @Override
    public Configuration copy() {
        SubjectConfiguration copy = new SubjectConfiguration();
        // userId is the only field, so the copy is complete.
        copy.userId = userId;
        return copy;
    }
}
