/*
 * Holds the traceparent-generation settings: on/off, a force flag, a set of target URLs and a
 * preference for how app and remote settings combine. It is built either through chained setters
 * that return this or from a remote JSON object. The URL setters and the JSON constructor keep
 * empty strings, null and the text "null" out of the URL set.
 */
package com.conviva.apptracker.configuration;

import android.os.Build;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.traceparent.TraceparentGenerationConfigurationInterface;
import com.conviva.apptracker.internal.tracker.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TraceparentGenerationConfiguration implements TraceparentGenerationConfigurationInterface, Configuration {

    private static final String TAG = TraceparentGenerationConfiguration.class.getSimpleName();
    public boolean enabled = true;
    /**
     * Set only through force; the JSON constructor leaves it false.
     */
    public boolean forceApply = false;
    @NonNull
    public Set<String> targetUrl = new HashSet<>();
    /**
     * Stays MERGE unless force(true) or a JSON "pref" value sets another.
     */
    public TrackerConstants.ConfigPreference preference = TrackerConstants.ConfigPreference.MERGE;

    public TraceparentGenerationConfiguration() {
    }

    @Override
    public boolean getEnabled() {
        return this.enabled;
    }

    @Override
    public boolean getForceApply() {
        return this.forceApply;
    }

    @NonNull
    @Override
    public Set<String> getTargetUrl() {
        return this.targetUrl;
    }

    @Override
    public TrackerConstants.ConfigPreference getPreference() {
        return this.preference;
    }

    @NonNull
    @Override
    public TraceparentGenerationConfiguration copy() {
        // Returns this instance rather than a new one, so both references share one set of
        // settings.
        return this;
    }

    @NonNull
    public TraceparentGenerationConfiguration enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @NonNull
    public TraceparentGenerationConfiguration targetUrl(@NonNull Set<String> targetUrls) {
        // Both branches strip "", null and "null" from a copy, so the caller's set is neither
        // changed nor shared; List.forEach needs API 24.
        Set<String> urls = new HashSet<>(targetUrls);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Arrays.asList("", null, "null").forEach(urls::remove);
        } else {
            urls.removeAll(Arrays.asList("", null, "null"));
        }
        this.targetUrl = urls;
        return this;
    }

    @NonNull
    public TraceparentGenerationConfiguration targetUrl(@NonNull List<String> targetUrls) {
        // Filters a copy, leaving the caller's list as it is, then adds to the existing URLs
        // instead of replacing them.
        Set<String> urls = new HashSet<>(targetUrls);
        urls.removeAll(Arrays.asList("", null, "null"));
        this.targetUrl.addAll(urls);
        return this;
    }

    @NonNull
    public TraceparentGenerationConfiguration force(boolean forceApply) {
        this.forceApply = forceApply;
        // Only true changes the preference, to APP; force(false) leaves the earlier preference in
        // place.
        if (this.forceApply) {
            preference = TrackerConstants.ConfigPreference.APP;
        }
        return this;
    }

    public TraceparentGenerationConfiguration(@NonNull JSONObject config) {
        // Starts from the defaults: enabled, MERGE, an empty URL set.
        this();
        try {
            this.enabled = config.optBoolean("enabled", true);
            // "pref" serves as an index into ConfigPreference.values(), and a missing key uses
            // MERGE's getValue(). An index outside the array throws, which skips URL parsing and
            // only logs.
            this.preference = TrackerConstants.ConfigPreference.values()[config.optInt("pref",
                    TrackerConstants.ConfigPreference.MERGE.getValue())];
            // A "targetUrl" that is not an array throws from getJSONArray. Invalid entries are
            // skipped one by one rather than rejecting the whole list.
            if(config.has("targetUrl")){
                JSONArray jsonArray = config.getJSONArray("targetUrl");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String targetUrl = jsonArray.getString(i);
                    if (isValidString(targetUrl)) {
                        this.targetUrl.add(targetUrl);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Unable to get remote configuration");
        }
    }

    /**
     * Applies the same filter that the builder methods use.
     */
    private static boolean isValidString(String string) {
        return string != null && !string.isEmpty() && !string.equals("null");
    }
}
