/*
 * Holds whether custom events are collected and the set of event names to block, built either with
 * defaults or from a remote JSON object. Other code reads it through
 * CustomEventConfigurationInterface, and copy hands back this same instance.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.customevent.CustomEventConfigurationInterface;
import com.conviva.apptracker.internal.tracker.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomEventConfiguration implements Configuration, CustomEventConfigurationInterface {

    public boolean enabled = true;
    /**
     * Two names are blocked by default; a JSON "blocklist" array replaces them entirely, while a
     * missing key keeps them.
     */
    public Set<String> blocklist = new HashSet<>(
            Arrays.asList("conviva_fragment_view",
                    "conviva_compose_view"));

    public CustomEventConfiguration() {
    }

    @NonNull
    @Override
    public Configuration copy() {
        return this;
    }

    @Override
    public Set<String> getCustomEventBlockList() {
        return blocklist;
    }

    public CustomEventConfiguration(@NonNull JSONObject customEventConfiguration) {
        try {
            // "enabled" defaults to true when absent.
            enabled = customEventConfiguration.optBoolean("enabled", true);
            JSONArray blockList = customEventConfiguration.optJSONArray("blocklist");
            // An empty array clears the defaults, leaving nothing blocked. If reading an element
            // throws, the names added so far stay and the error is logged.
            if(null!=blockList) {
                if (blocklist == null) {
                    blocklist = new HashSet<>();
                } else {
                    blocklist.clear();
                }
                for (int i = 0; i < blockList.length(); i++) {
                    blocklist.add(blockList.getString(i));
                }
            }
        } catch (Exception e) {
            String TAG = CustomEventConfiguration.class.getSimpleName();
            Logger.e(TAG,"Exception caught in CustomEventConfiguration :: "+e.getLocalizedMessage());
        }

    }
}
