/*
 * Two static checks on device and app state, each reading a system service. inSleepingMode asks
 * PowerManager whether the device is interactive. isVisible first reads this process's own
 * importance and, only if that call throws, searches the running processes for this app. Both
 * return false instead of throwing when the answer cannot be read, so on error a caller sees
 * "awake" and "not visible".
 */
package com.conviva.apptracker.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.tracker.Logger;

import java.util.List;

/**
 * Tells whether the device is awake and the app is in view, so the remote configuration is
 * fetched only while the app is in use.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceInfoMonitor {

    private static final String TAG = DeviceInfoMonitor.class.getSimpleName();

    /**
     * @return true when the device is not interactive (screen off or asleep); false when that is
     * unknown.
     */
    public static boolean inSleepingMode(@NonNull Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager gives false, meaning awake, the same result as a failure.
            return powerManager != null && !powerManager.isInteractive();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in inSleepingMode :: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * @return true when the app's process is in the foreground or visible to the user.
     */
    public static boolean isVisible(@NonNull Context context) {
        try {
            // getMyMemoryState fills the passed object with the calling process's state, so this
            // path needs no service lookup.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return isVisibleImportance(info.importance);
        } catch (Exception e) {
            // The second attempt runs only when the first one threw. A successful read that says
            // "not visible" has already returned.
            Logger.d(TAG, "getMyMemoryState failed, reading the running processes :: " + e.getLocalizedMessage());
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            int pid = Process.myPid();
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process matches by pid or by a process name equal to the package name. The
                // first match decides, so if the app has several processes only one of them is
                // checked.
                if (process.pid == pid || (packageName != null && packageName.equals(process.processName))) {
                    return isVisibleImportance(process.importance);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in isVisible :: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Only FOREGROUND and VISIBLE importance count as visible. A process with any other
     * importance, such as a cached one, reports false.
     */
    private static boolean isVisibleImportance(int importance) {
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
