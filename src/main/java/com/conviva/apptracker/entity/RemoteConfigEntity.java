/*
 * Wraps a RemoteConfigState snapshot as a self-describing JSON payload, copying its version,
 * applied time, refresh interval and source into a map under short keys, then setting that map as
 * the payload data.
 */
package com.conviva.apptracker.entity;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.tracker.RemoteConfigState;
import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.HashMap;

public class RemoteConfigEntity extends SelfDescribingJson {
    /**
     * Short key names used in the data map built by the constructor.
     */
    public static final String CONFIG_VERSION = "ver";
    public static final String CACHE_REFRESH_INTERVAL = "cri";
    public static final String CONFIG_SOURCE = "src";
    public static final String CONFIG_APPLIED_TIME = "cat";
    public RemoteConfigEntity(@NonNull RemoteConfigState remoteConfigState) {
        // The schema identifier goes to the parent first; the data map is attached afterwards
        // through setData.
        super("cv/dc/1-0-0");
        HashMap<String, Object> map = new HashMap<>();
        map.put(CONFIG_VERSION, remoteConfigState.remoteConfigVersion);
        map.put(CONFIG_APPLIED_TIME, remoteConfigState.currentConfigAppliedTime);
        // Refresh interval is reported in minutes
        map.put(CACHE_REFRESH_INTERVAL, remoteConfigState.cacheRefreshIntervalInSec / 60);
        map.put(CONFIG_SOURCE, remoteConfigState.configSource);
        this.setData(map);
    }
}
