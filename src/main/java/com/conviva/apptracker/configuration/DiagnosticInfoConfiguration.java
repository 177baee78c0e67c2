/*
 * Carries the on/off switch and the per-minute cap for diagnostic-info events, read by other code
 * through DiagnosticInfoConfigInterface. Without JSON it is off with the TrackerConstants cap; the
 * JSON form reads "en" and "lim" with the same fallbacks.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.diagnsoticinfo.DiagnosticInfoConfigInterface;
import com.conviva.apptracker.internal.tracker.Logger;

import org.json.JSONObject;

public class DiagnosticInfoConfiguration implements DiagnosticInfoConfigInterface, Configuration {

    private boolean isEnabled;
    /**
     * The initializer also serves the JSON constructor, so the cap keeps its default when "lim" is
     * missing or parsing fails.
     */
    private int limitPerMinute = TrackerConstants.DEFAULT_DI_EVENTS_CAP_PER_MINUTE;

    public DiagnosticInfoConfiguration() {
        isEnabled = false;
        limitPerMinute = TrackerConstants.DEFAULT_DI_EVENTS_CAP_PER_MINUTE;
    }

    public DiagnosticInfoConfiguration(JSONObject config) {
        // A null object throws here; the exception is logged and the fields keep their defaults,
        // so diagnostics stay disabled.
        try {
            isEnabled = config.optBoolean("en", false);
            limitPerMinute = config.optInt("lim", TrackerConstants.DEFAULT_DI_EVENTS_CAP_PER_MINUTE);
        }catch (Exception exception){
            String TAG = DiagnosticInfoConfiguration.class.getSimpleName();
            Logger.e(TAG,"Exception caught in DiagnosticInfoConfiguration :: "+exception.getLocalizedMessage());
        }
    }

    @NonNull
    @Override
    public Configuration copy() {
        // Returns this instance, so a setter called on it also changes every so-called copy.
        return this;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public int getLimitPerMinute() {
        return limitPerMinute;
    }

    /**
     * No range check: a zero or negative cap is stored as given.
     */
    public void setLimitPerMinute(int limitPerMinute) {
        this.limitPerMinute = limitPerMinute;
    }
}
