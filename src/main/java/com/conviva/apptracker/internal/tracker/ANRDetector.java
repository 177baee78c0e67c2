/*
 * Detects ANRs of the current process by polling ActivityManager for processes in error state
 * every two seconds on a timer. Each new ANR is sent once, as a self-describing "cv/ans/1-0-0"
 * event in a "ConvivaANRReporting" notification. register gets the shared instance and starts
 * polling, cancelling any earlier timer; deRegister stops the timer and drops the instance. The
 * polling task remembers the short messages it has reported, so an ANR still listed on later polls
 * is not sent again. That memory is cleared when the system returns no error list.
 */
package com.conviva.apptracker.internal.tracker;

import android.app.ActivityManager;

import com.conviva.apptracker.event.SelfDescribing;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.utils.ConvivaTimerManager;
import com.conviva.apptracker.internal.utils.ConvivaTimerTask;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.internal.utils.Util;
import com.conviva.apptracker.payload.SelfDescribingJson;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is used to detect any ANR occurrence by looking into
 * the ANR traces which gets updated for any ANR within the app process,
 * by the android service and those are fetched using activity-manager.
 */
public final class ANRDetector {

    private static final String TAG = ANRDetector.class.getSimpleName();
    /**
     * Public because the same 5000 ms value is used both to back-date the ANR start here and as
     * the ANR duration in exit-info payloads.
     */
    public static final int THRESHOLD_TO_ANR = 5000;
    private static final int PROCESSES_IN_ERROR_STATE_POLLING_INTERVAL_SEC = 2;
    private static final AtomicReference<ANRDetector> sInstance = new AtomicReference<>();
    /**
     * Captured once per instance and used to ignore error entries that belong to other processes.
     */
    private final int myPid = android.os.Process.myPid();
    /**
     * The scheduled polling task, or null after it has been cancelled.
     */
    ConvivaTimerTask timerTask;
    /**
     * Checked again just before sending, so a poll already running when stop executes posts
     * nothing.
     */
    private boolean anrTrackingEnabled;

    private ANRDetector() {
    }

    /**
     * Get the instance of ANR Detection monitor class.
     */
    public static ANRDetector getInstance() {
        if (sInstance.get() == null) {
            synchronized (ANRDetector.class) {
                sInstance.set(new ANRDetector());
            }
        }

        return sInstance.get();
    }

    /**
     * Register ANR Detection monitor to start.
     */
    public static void register(ActivityManager activityManager) {
        getInstance().setTrackingEnabled(activityManager, true);
    }

    /**
     * De-Register ANR Detection monitor to stop.
     */
    public static void deRegister() {
        if (sInstance.get() != null) {
            sInstance.get().setTrackingEnabled(null, false);
            sInstance.set(null);
        }
    }

    private void setTrackingEnabled(ActivityManager activityManager, boolean isEnabled) {
        this.anrTrackingEnabled = isEnabled;
        if (anrTrackingEnabled) {
            start(activityManager);
        } else {
            stop();
        }
    }

    private void start(ActivityManager activityManager) {
        // Cancelling first means repeated register calls leave only one polling timer running.
        cancelTimerIfRunning();
        //schedule timer to poll the ANR failure periodically
        timerTask = new ConvivaTimerTask("ANRDetector", PROCESSES_IN_ERROR_STATE_POLLING_INTERVAL_SEC,
                TimeUnit.SECONDS, new ANRDetectorTask(activityManager));
        ConvivaTimerManager.scheduleWithFixedDelay(timerTask);
    }

    private void stop() {
        anrTrackingEnabled = false;
        cancelTimerIfRunning();
    }

    private class ANRDetectorTask implements Runnable {
        /**
         * Each start creates a new task and so a new, empty set; an ANR still listed by the system
         * can therefore be reported again after re-registration.
         */
        final Set<String> infoShortMsgSet = Collections.synchronizedSet(new HashSet<String>());
        private final ActivityManager activityManager;

        ANRDetectorTask(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        @Override
        public void run() {
            try {
                if (activityManager != null) {
                    checkAndReportANR(infoShortMsgSet, activityManager);
                } else {
                    Logger.e(TAG, "ErrorMessage: ActivityManager is null");
                }
            } catch (Exception ex) {
                Logger.e(TAG, "ErrorMessage: " + ex.getMessage(), ex.fillInStackTrace());
            }
        }
    }

    private void checkAndReportANR(Set<String> infoShortMsgSet, ActivityManager activityManager) {
        List<ActivityManager.ProcessErrorStateInfo> proErrStateInfo = activityManager.getProcessesInErrorState();
        if (proErrStateInfo != null) {
            // One timestamp per poll is shared by every new ANR found in that poll.
            long timeStamp = System.currentTimeMillis();
            for (ActivityManager.ProcessErrorStateInfo info : proErrStateInfo) {
                // Only NOT_RESPONDING entries for this process count; crash conditions and other
                // processes are skipped.
                if (this.myPid == info.pid && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    // Duplicates are keyed on shortMsg, so two ANRs with the same short message
                    // are reported once while the error list stays non-null.
                    if (!infoShortMsgSet.contains(info.shortMsg)) {
                        infoShortMsgSet.add(info.shortMsg);
                        sendANREvent(timeStamp, info.shortMsg);
                    }
                }
            }
        } else {
            // Clearing the short message set (if the list is null)
            infoShortMsgSet.clear();
        }
    }

    private void sendANREvent(final long timeStamp, final String reason) {
        if (anrTrackingEnabled) {
            Executor.executeSingleThreadExecutor("sendANREndEvent", () -> {
                Map<String, Object> data = new HashMap<>();
                // The start time is back-dated by the threshold: a poll at 20000 ms gives st =
                // 15000.
                Util.addToMap("st", timeStamp - THRESHOLD_TO_ANR, data);
                Util.addToMap("reason", reason, data);

                SelfDescribing selfDescribing = new SelfDescribing(new SelfDescribingJson("cv/ans/1-0-0", data));

                Map<String, Object> notificationData = new HashMap<>();
                notificationData.put("event", selfDescribing);
                NotificationCenter.postNotification("ConvivaANRReporting", notificationData);
            });
        }
    }

    private void cancelTimerIfRunning() {
        try {
            // Clearing the reference after stopping leaves the field null while no timer is
            // active.
            ConvivaTimerManager.stopTimer(timerTask);
            timerTask = null;
        } catch (Exception e) {
            Logger.e(TAG, "ErrorMessage: " + e.getMessage());
        }
    }
}
