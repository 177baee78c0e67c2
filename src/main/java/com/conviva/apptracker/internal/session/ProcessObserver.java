/*
 * Turns Android activity start and stop callbacks into one app-wide foreground or background
 * signal. A single shared instance is registered with the Application, and a static counter tracks
 * how many activities are currently started. Only the moves from zero to one and from one to zero
 * post a "ConvivaLifecycleTracking" notification with an isForeground flag, and only while
 * tracking is enabled; posting runs on the single-thread executor. deRegister resets the counter
 * and clears the instance, so a later register installs a fresh observer.
 */
package com.conviva.apptracker.internal.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.internal.Contexts;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.NotificationCenter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class helps to capture the lifecycle callbacks from application level.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProcessObserver implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ConvivaProcessObserver";
    /**
     * Holds the one observer and also serves as the lock for getInstance, register and deRegister,
     * so creating, registering and clearing the instance cannot interleave.
     */
    private static final AtomicReference<ProcessObserver> sInstance = new AtomicReference<>();
    /**
     * Number of activities now started; it is static, so it is not tied to one instance, and only
     * deRegister resets it.
     */
    private static int mStartedCounter;

    private ProcessObserver() {
    }

    /**
     * Get the instance of this class.
     */
    public static ProcessObserver getInstance() {
        synchronized (sInstance) {
            if (sInstance.get() == null) sInstance.set(new ProcessObserver());
            return sInstance.get();
        }
    }

    /**
     * Register process observer callbacks
     */
    public static void register(@NonNull Context context) {
        try {
            synchronized (sInstance) {
                // Once an instance exists, further register calls do nothing, which keeps the
                // callbacks from being added twice until deRegister clears the instance.
                if (sInstance.get() == null) {
                    Application application = Contexts.getApplication(context);
                    // Removing the object before adding it ensures the Application holds at most
                    // one registration of it.
                    application.unregisterActivityLifecycleCallbacks(getInstance());
                    application.registerActivityLifecycleCallbacks(getInstance());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in register :: " + e.getLocalizedMessage());
        }
    }

    /**
     * De-Register process observer callbacks
     */
    public static void deRegister(@NonNull Context context) {
        synchronized (sInstance) {
            try {
                // Resetting here means the first activity start after re-registering counts as one
                // and posts foreground again; a stale count would block that.
                mStartedCounter = 0;
                if (sInstance.get() != null) {
                    Application application = Contexts.getApplication(context);
                    application.unregisterActivityLifecycleCallbacks(sInstance.get());
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception caught in deRegister :: " + e.getLocalizedMessage());
            } finally {
                // Clearing in finally lets the next register proceed even when unregistering
                // threw.
                sInstance.set(null);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        /*
         * isForeground is triggered only once if there were no activities started before.
         * This can happen when an Activity is re-launched from history, or app launched first time.
         */
        mStartedCounter++;
        // Example: A starts (1, foreground posted), B starts (2, nothing), A stops (1, nothing), B
        // stops (0, background posted). The counter moves even while tracking is disabled, so it
        // stays correct when tracking is turned back on.
        if (ConvivaAppAnalytics.isTrackingEnabled() && mStartedCounter == 1) {
            // Posting on the single-thread executor keeps the main thread free and keeps
            // foreground and background notifications in the order the callbacks ran.
            Executor.executeSingleThreadExecutor("onActivityStarted", () -> {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("isForeground", true);
                    NotificationCenter.postNotification("ConvivaLifecycleTracking", data);
                } catch (Exception e) {
                    Logger.e(TAG, "Method onEnterForeground raised an exception: " + e.getLocalizedMessage());
                }
            });
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        /*
         * isForeground can be triggered here when all the
         * activities are moved to background i.e. closed/minimized
         */
        mStartedCounter--;
        // Zero means no started activity remains, which is treated as the app going to the
        // background.
        if (ConvivaAppAnalytics.isTrackingEnabled() && mStartedCounter == 0) {
            Executor.executeSingleThreadExecutor("onActivityStopped", () -> {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("isForeground", false);
                    NotificationCenter.postNotification("ConvivaLifecycleTracking", data);
                } catch (Exception e) {
                    Logger.e(TAG, "Method onEnterBackground raised an exception: " + e.getLocalizedMessage());
                }
            });
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
