/*
 * Records four startup timestamps in process-wide atomic holders, and each holder can be set at
 * most once. A setter writes only while its holder still reads zero, then logs the value and
 * whether the write took effect. Getters return zero until the matching setter has succeeded, so
 * zero means not yet recorded. No method resets a holder, so later launch phases cannot overwrite
 * the first values seen.
 */
package com.conviva.apptracker.internal.appstartup;

import com.conviva.apptracker.internal.tracker.Logger;

import java.util.concurrent.atomic.AtomicLong;

public class AppStartup {
    private static final String TAG = "AppStartup";

    /**
     * Zero is the unset sentinel for all four holders here.
     */
    private static final AtomicLong APP_LAUNCH_TIMESTAMP = new AtomicLong();
    private static final AtomicLong CONTENT_APPEARED_TIMESTAMP = new AtomicLong();
    private static final AtomicLong APP_ON_CREATE_TIMESTAMP = new AtomicLong();
    private static final AtomicLong APP_ON_RESUME_TIMESTAMP = new AtomicLong();

    public static long getAppLaunchTimestamp() {
        return APP_LAUNCH_TIMESTAMP.get();
    }

    public static void setAppLaunchTimestamp(long timestamp) {
        // compareAndSet(0, timestamp) lets the first call win: set(100) then set(250) leaves 100
        // and logs isSet false. Passing 0 leaves the holder open for a later value.
        boolean isSet = APP_LAUNCH_TIMESTAMP.compareAndSet(0, timestamp);
        Logger.d(TAG, "setAppLaunchTimestamp: " + timestamp + ", isSet: " + isSet);
    }

    public static long getAppOnCreateTimestamp() {
        return APP_ON_CREATE_TIMESTAMP.get();
    }

    public static void setAppOnCreateTimestamp(long timestamp) {
        boolean isSet = APP_ON_CREATE_TIMESTAMP.compareAndSet(0, timestamp);
        Logger.d(TAG, "setAppOnCreateTimestamp: " + timestamp + ", isSet: " + isSet);
    }

    public static long getAppOnResumeTimestamp() {
        return APP_ON_RESUME_TIMESTAMP.get();
    }

    public static void setAppOnResumeTimestamp(long timestamp) {
        boolean isSet = APP_ON_RESUME_TIMESTAMP.compareAndSet(0, timestamp);
        Logger.d(TAG, "setAppOnResumeTimestamp: " + timestamp + ", isSet: " + isSet);
    }

    public static long getContentAppearedTimestamp() {
        return CONTENT_APPEARED_TIMESTAMP.get();
    }

    public static void setContentAppearedTimestamp(long timestamp) {
        boolean isSet = CONTENT_APPEARED_TIMESTAMP.compareAndSet(0, timestamp);
        Logger.d(TAG, "setContentAppearedTimestamp: " + timestamp + ", isSet: " + isSet);
    }
}
