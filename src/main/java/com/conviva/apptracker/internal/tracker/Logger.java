/*
 * Static logging helpers that put a fixed prefix before every tag and pass the message to
 * android.util.Log, turning a null message into the text "null". The diagnostic variant also logs
 * at debug level and queues a diagnostic event when the shared rate limiter has room.
 */
package com.conviva.apptracker.internal.tracker;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.event.DiagnosticInfo;

/**
 * The SDK's log: v, d and e go to android.util.Log; trackDiagnosticInfo also sends a diagnostic
 * event when DiagnosticInfo.EventLimiter allows one.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Logger {

    private static final String PREFIX = "Conviva-";

    public static void v(@NonNull String tag, @Nullable String message) {
        Log.v(PREFIX + tag, String.valueOf(message));
    }

    public static void d(@NonNull String tag, @Nullable String message) {
        Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void e(@NonNull String tag, @Nullable String message) {
        // Delegates with a null throwable, which Log.e accepts and then prints no stack trace.
        e(tag, message, null);
    }

    public static void e(@NonNull String tag, @Nullable String message, @Nullable Throwable throwable) {
        Log.e(PREFIX + tag, String.valueOf(message), throwable);
    }

    public static void trackDiagnosticInfo(@NonNull String tag, @Nullable String message) {
        trackDiagnosticInfo(tag, message, null);
    }

    public static void trackDiagnosticInfo(@NonNull String tag, @Nullable String message, @Nullable Throwable throwable) {
        // The debug line carries only the message; the throwable reaches only the diagnostic
        // event, and only when the limiter allows one.
        d(tag, message);
        DiagnosticInfo.EventLimiter limiter = DiagnosticInfo.EventLimiter.getInstance();
        if (limiter.isEventAllowed()) {
            limiter.pushDiagnosticEvent(new DiagnosticInfo(tag, String.valueOf(message), throwable, null));
        }
    }
}
