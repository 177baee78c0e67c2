/*
 * Reports crashes and ANRs from earlier runs of the app. On Android R and later,
 * logAppExitInfoDetails reads the system's recorded process exits on the single-thread executor
 * and keeps ANRs and native crashes newer than cut-off times stored in the "Conviva"
 * SharedPreferences. Each one becomes a JSON payload with stack trace, description and timestamps,
 * posted as an UnStructured event through "ConvivaCustomEvent"; afterwards both cut-offs move to
 * the current time. A timer 10 seconds later runs syncCrashData, which posts the crash payload
 * files cached in a local directory and deletes them. deRegister stops that timer and can delete
 * the cached files.
 */
package com.conviva.apptracker.internal.tracker;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.conviva.apptracker.event.UnStructured;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.utils.ConvivaTimerManager;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.internal.utils.Util;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppExitInfoHandler {

    private static final String TAG = AppExitInfoHandler.class.getSimpleName();
    private static final String CRASH_SYNC_TIMER = "syncCrashDataTimer";
    private final ActivityManager am;
    private final File crashDir;
    private final String packageName;
    /**
     * Created by the first register call and cleared by deRegister.
     */
    private static AppExitInfoHandler sInstance = null;
    private final SharedPreferences preferences;
    private final static long CRASH_REPORTS_SYNC_DELAY_SECONDS = 10;

    /**
     * Register the SDK to listen for the crash events.
     */
    public static AppExitInfoHandler  register(Context context) {
        // Later calls return the existing instance and ignore the context they are given.
        if (sInstance == null)
            sInstance = new AppExitInfoHandler(context);
        return sInstance;
    }

    public static void deRegister(Context context) {
        deRegister(context, false);
    }

    /**
     * De-Register the SDK from listener for the crash events.
     */
    public static void deRegister(Context context, boolean isInstanceCleared) {
        ConvivaTimerManager.stopTimer(CRASH_SYNC_TIMER);
        // When true, cached crash payloads are deleted and so are never sent.
        if (isInstanceCleared) Util.deleteCrashPayloadFiles(Util.getCrashEventsLocalDirectory(context));
        if (sInstance != null) {
            sInstance = null;
        }
    }

    private AppExitInfoHandler(Context context) {
        this.am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.crashDir = Util.getCrashEventsLocalDirectory(context);
        this.packageName = context.getPackageName();
        this.preferences = context.getSharedPreferences("Conviva", Context.MODE_PRIVATE);
    }

    public String truncateString(String input, int maxLength) {
        // A null input or a negative limit returns null. Example: ("abcdef", 3) gives "abc", and
        // ("ab", 5) gives "ab".
        if (input == null || maxLength < 0) {
            return null;
        }
        int length = Math.min(input.length(), maxLength);
        return input.substring(0, length);
    }

    private boolean shouldProcessEvent(long timeStamp, long lastAccessedDate) {
        // The comparison is strict, so a record whose timestamp equals the stored cut-off is
        // skipped.
        return timeStamp > lastAccessedDate;
    }

    /**
     * Reasons not listed here return null, and the caller skips those records.
     */
    private String getEventType(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "native-crash";
            case ApplicationExitInfo.REASON_CRASH:
                return "crash";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive-resource-usage";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "low-memory";
            default:
                return null;
        }
    }

    /**
     * Process and log the historical process exit reasons.
     */
    public void logAppExitInfoDetails() {
        // Historical exit records exist only from Android R; on older versions neither the records
        // nor the sync timer are set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.e(TAG, "unsupported Android version.");
            return;
        }

        Executor.executeSingleThreadExecutor(TAG, () -> {
            if (am == null) {
                Logger.e(TAG, "ActivityManager is null, cannot retrieve exit info.");
                return;
            }

            // A pid of 0 and a maximum of 0 ask for every recorded exit of this package.
            List<ApplicationExitInfo> exitInfoList = am.getHistoricalProcessExitReasons(packageName, 0, 0);
            if (exitInfoList.isEmpty()) {
                Logger.d(TAG, "No historical process exit reasons found.");
                return;
            }

            // ANRs and crashes have separate cut-offs, although both are later set to the same
            // time.
            long lastCrashAccessedDate = getLastAccessedDate(preferences, "aei_crash_lad");
            long lastANRAccessedDate = getLastAccessedDate(preferences, "aei_anr_lad");

            for (ApplicationExitInfo info : exitInfoList) {

                String eventType = getEventType(info.getReason());
                if (eventType == null) continue;

                // ANRs are checked against the ANR cut-off. Every other reason goes through
                // shouldProcessCrashEvent, which accepts only native crashes, so crash,
                // excessive-resource-usage and low-memory records are not sent from here.
                boolean shouldProcessEvent = info.getReason() == ApplicationExitInfo.REASON_ANR ?
                        shouldProcessEvent(info.getTimestamp(), lastANRAccessedDate) :
                        shouldProcessCrashEvent(info, lastCrashAccessedDate);

                //This will ensure we don't process or generate duplicate crashes in the system.
                if (shouldProcessEvent) {
                    getDetailedInfoAndSendEvent(info, eventType);
                }
            }
            // Both cut-offs move to now after the loop, even if nothing was sent. Example: stored
            // 1000, record at 1500 is sent, cut-off becomes the current time, and the next launch
            // skips that record.
            updateLastAccessedDates(preferences);
        });

        //Sync the cached crash payloads after a delay.
        ConvivaTimerManager.schedule(CRASH_SYNC_TIMER, CRASH_REPORTS_SYNC_DELAY_SECONDS, TimeUnit.SECONDS, this::syncCrashData);
    }

    private boolean shouldProcessCrashEvent(ApplicationExitInfo info, long lastCrashAccessedDate) {
        return info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && shouldProcessEvent(info.getTimestamp(), lastCrashAccessedDate);
    }

    private void updateLastAccessedDates(SharedPreferences preferences) {
        if (preferences == null) {
            Logger.e(TAG, "SharedPreferences is null, cannot update last accessed dates.");
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("aei_crash_lad", System.currentTimeMillis());
        editor.putLong("aei_anr_lad", System.currentTimeMillis());

        // apply saves the values without blocking this executor thread.
        editor.apply();
    }

    private long getLastAccessedDate(SharedPreferences preferences, String key) {
        // A missing key or missing preferences gives 0, so on first run every matching record
        // counts as new.
        return preferences != null ? preferences.getLong(key, 0) : 0;
    }

    private void getDetailedInfoAndSendEvent(ApplicationExitInfo info, String exceptionType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.e(TAG, "Unsupported Android version.");
            return;
        }
        try {
            String stackTrace = readStackTrace(info);
            Logger.d(TAG, "Reason: " + info.getReason() + ", Description: " + info.getDescription() +
                    ", Timestamp: " + info.getTimestamp() + ", Status:" + info.getStatus());
            Logger.d(TAG, "Stack trace:\n" + stackTrace);

            JSONObject jsonObject = buildExitEventPayload(info, exceptionType, stackTrace);

            // ANRs and crashes use different event names; cached crash files always use the crash
            // name.
            String eventName = ApplicationExitInfo.REASON_ANR == info.getReason() ? "conviva_anr_v2" : "conviva_crash_v2";
            sendCrashEvent(eventName, jsonObject.toString());

        } catch (Exception e) {
            Logger.e(TAG, "Error while processing ApplicationExitInfo: " + e.getMessage());
        }
    }

    private JSONObject buildExitEventPayload(ApplicationExitInfo info, String exceptionType, String stackTrace) {
        JSONObject jsonObject = new JSONObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || info == null) {
            Logger.e(TAG, "Unsupported Android version.");
            return jsonObject;
        }

        try {
            if (!TextUtils.isEmpty(stackTrace)) {
                // Stack trace and description are cut to the length limits defined on Tracker.
                jsonObject.put("st", truncateString(stackTrace, Tracker.MAX_CRASH_STACK_TRACE_LENGTH));
            }
            if (!TextUtils.isEmpty(info.getDescription())) {
                jsonObject.put("mg", truncateString(info.getDescription(), Tracker.MAX_CRASH_MESSAGE_LENGTH));
            }
            // ANR payloads carry the exit time as sts and the fixed 5000 ms threshold as dur;
            // crash payloads carry the type as en and the time as tts.
            if (ApplicationExitInfo.REASON_ANR == info.getReason()) {
                jsonObject.put("sts", info.getTimestamp());
                jsonObject.put("dur", ANRDetector.THRESHOLD_TO_ANR);
            } else {
                jsonObject.put("en", exceptionType);
                jsonObject.put("tts", info.getTimestamp());
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error while creating JSON: " + e.getMessage());
        }
        return jsonObject;
    }

    private String readStackTrace(ApplicationExitInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || info == null) {
            return "";
        }

        // The stream is closed after reading; any failure yields an empty string, and the payload
        // is then sent without st.
        try (InputStream trace = info.getTraceInputStream()) {
            return readStackTraceFromStream(trace);
        } catch (Exception e) {
            return "";
        }
    }

    private String readStackTraceFromStream(InputStream trace) {
        if (trace == null) {
            return "";
        }

        try (BufferedReader traceReader = new BufferedReader(new InputStreamReader(trace))) {
            StringBuilder stackTrace = new StringBuilder();
            String line;
            while ((line = traceReader.readLine()) != null) {
                // Every line gets a trailing newline, so a non-empty result ends with '\n'.
                stackTrace.append(line).append('\n');
            }
            return stackTrace.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Read the cached files from the crashed events and report the event
     */
    public void syncCrashData() {
        Executor.executeSingleThreadExecutor(TAG, () -> {
            try {
                List<File> crashFiles = Util.getListOfCrashPayloadFiles(crashDir);
                if (crashFiles.isEmpty()) {
                    Logger.d("Conviva-Crashlytics", "No crash files found in the directory");
                    return;
                }
                for (File eachFile : crashFiles) {
                    try (FileReader reader = new FileReader(eachFile)) {
                        // Parsing with Gson and writing it back sends the file's JSON object as a
                        // compact string.
                        String jsonString = Util.GSON.fromJson(reader, JsonObject.class).toString();
                        sendCrashEvent("conviva_crash_v2", jsonString);
                        // The file is deleted after posting; the catch below also deletes it, so
                        // an unreadable file is not retried on every sync.
                        Util.deleteCrashEventFile(eachFile);
                        Logger.d("Conviva-Crashlytics", "Found crash file :: " + jsonString);
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception in reading crash file :: " + e.getLocalizedMessage());
                        Util.deleteCrashEventFile(eachFile);
                    }
                }
            } catch (Exception e) {
                Logger.e("Conviva-Crashlytics", "Error in syncing crash data :: " + e.getLocalizedMessage());
            }
        });
    }

    private void sendCrashEvent(String eventName, String jsonString) {
        Map<String, Object> data = new HashMap<>();
        // Both exit records and cached files are delivered as UnStructured events through the same
        // notification.
        data.put("event", new UnStructured(eventName, jsonString));
        NotificationCenter.postNotification("ConvivaCustomEvent", data);
    }
}
