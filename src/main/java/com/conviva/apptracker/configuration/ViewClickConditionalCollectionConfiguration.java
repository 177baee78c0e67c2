/*
 * Holds whether view clicks are tracked automatically and the conditions used to block or collect
 * them, read through ViewClickConditionalCollectionConfigurationInterface. Tracking defaults to
 * on, both without a JSON object and when "en" is missing. copy builds an independent instance.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.viewclicktracking.ViewClickConditionalCollectionConfigurationInterface;

import org.json.JSONObject;

public class ViewClickConditionalCollectionConfiguration implements ViewClickConditionalCollectionConfigurationInterface, Configuration {

    public boolean userClickAutoTrackingEnabled = true;
    /**
     * Empty unless tracking is on and a JSON object was given; it then holds that whole object as
     * text, including the "en" key.
     */
    protected String collectBlockConditions = "";


    public ViewClickConditionalCollectionConfiguration() {
        userClickAutoTrackingEnabled = true;
    }

    public ViewClickConditionalCollectionConfiguration(JSONObject config) {
        try {
            // A null config throws here; the error is logged and tracking stays on from the field
            // initializer, with no conditions.
            userClickAutoTrackingEnabled = config.optBoolean("en", true);
            if (userClickAutoTrackingEnabled) {
                parseCollectBlockConditionsJSON(config);
            } else {
                // userClickAutoTrackingEnabled is disabled
                collectBlockConditions = "";
            }
        } catch (Exception exception) {
            String TAG = ViewClickConditionalCollectionConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in ViewClickConditionalCollectionConfiguration :: " + exception.getLocalizedMessage());
        }
    }

    @Override
    public boolean isViewClickAutoTracking() {
        return userClickAutoTrackingEnabled;
    }

    @Override
    public String getCollectBlockConditions() {
        return collectBlockConditions;
    }

    @NonNull
    @Override
    public Configuration copy() {
        // Both fields are a boolean and an immutable string, so the new object shares nothing
        // changeable with this one.
        ViewClickConditionalCollectionConfiguration config = new ViewClickConditionalCollectionConfiguration();
        config.userClickAutoTrackingEnabled = userClickAutoTrackingEnabled;
        config.collectBlockConditions = collectBlockConditions;
        return config;
    }

    private void parseCollectBlockConditionsJSON(JSONObject config) {

        if (null != config) {
            collectBlockConditions = config.toString();
        }
    }
}
