/*
 * Receives broadcast intents carrying video events and forwards them to the tracker. onReceive
 * hands the work to Executor.executeSingleThreadExecutor, where the intent extras are copied into
 * a map and, if that map names the event under "name", the name and whole map go to
 * Tracker.trackVideoSensorEvent.
 */
package com.conviva.apptracker.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.Tracker;

import java.util.HashMap;

public class VideoSensorReceiver extends BroadcastReceiver {

    private static final String TAG = VideoSensorReceiver.class.getSimpleName();
    private final Tracker tracker;

    public VideoSensorReceiver(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Executor.executeSingleThreadExecutor("VideoSensorReceiver", () -> {
            if (intent != null && intent.getExtras() != null) {
                HashMap<String, Object> videoEvent = bundleToMap(intent.getExtras());
                if (videoEvent != null && !videoEvent.isEmpty()) {
                    // The "name" entry must be a String, as another type throws ClassCastException
                    // inside the task; the map passed on still contains "name".
                    String videoEventName = (String) videoEvent.get("name");
                    if (tracker != null && videoEventName != null) {
                        tracker.trackVideoSensorEvent(videoEventName, videoEvent);
                    }
                }
            }
        });
    }

    private static HashMap<String, Object> bundleToMap(Bundle bundle) {
        try {
            if (bundle == null) {
                return null;
            }

            HashMap<String, Object> map = new HashMap<>();
            for (String key: bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
            return  map;

        } catch (Exception e) {
            // Any failure while copying extras is logged and gives null, which onReceive treats as
            // no event.
            Logger.e(TAG, "Exception caught in VideoSensorReceiver :: " + e.getLocalizedMessage());
            return null;
        }
    }
}
