/*
 * A process-wide registry of observers keyed by notification type, with every access to the shared
 * map made under a lock on that map. postNotification copies the type's list under the lock and
 * calls the observers outside it. An observer may therefore add or remove observers during a post
 * without a deadlock or ConcurrentModificationException, and such changes take effect on the next
 * post.
 */
package com.conviva.apptracker.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.tracker.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes named notifications from the SDK's parts to the observers registered for that name.
 * Observers run on the posting thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NotificationCenter {

    private static final String TAG = NotificationCenter.class.getSimpleName();

    /**
     * A type's list is created on its first add and is never removed. A type whose observers were
     * all removed keeps an empty list, which postNotification treats as having no receivers.
     */
    private static final Map<String, List<FunctionalObserver>> observers = new HashMap<>();

    public abstract static class FunctionalObserver {
        public abstract void apply(@NonNull Map<String, Object> data);
    }

    public static void addObserver(@NonNull String notificationType, @NonNull FunctionalObserver observer) {
        synchronized (observers) {
            List<FunctionalObserver> list = observers.get(notificationType);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(notificationType, list);
            }
            // Adding the same observer twice to one type is ignored, judged by equals. The same
            // observer may still be added to several types.
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    /**
     * Removes the observer from every notification type it was added to.
     */
    public static void removeObserver(@NonNull FunctionalObserver observer) {
        synchronized (observers) {
            for (List<FunctionalObserver> list : observers.values()) {
                list.remove(observer);
            }
        }
    }

    /**
     * @return true when at least one observer received the notification.
     */
    public static boolean postNotification(@NonNull String notificationType, @NonNull Map<String, Object> data) {
        List<FunctionalObserver> receivers;
        synchronized (observers) {
            List<FunctionalObserver> list = observers.get(notificationType);
            if (list == null || list.isEmpty()) {
                return false;
            }
            receivers = new ArrayList<>(list);
        }
        for (FunctionalObserver observer : receivers) {
            // An observer that throws is logged and skipped, so the remaining observers still run
            // and the method still returns true.
            try {
                observer.apply(data);
            } catch (Exception e) {
                Logger.e(TAG, "Observer of " + notificationType + " failed: " + e.getLocalizedMessage(), e);
            }
        }
        return true;
    }
}
