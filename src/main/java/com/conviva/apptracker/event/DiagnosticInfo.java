/*
 * Models an SDK diagnostic event and limits how many are raised. getDataPayload builds a
 * short-keyed map from the source, a length-capped message, optional extra JSON, optional
 * throwable details and, when one was attached, a remote-config snapshot. The nested EventLimiter
 * is a shared singleton that applies a per-minute cap in isEventAllowed. Its pushDiagnosticEvent
 * attaches the stored remote-config state to an event and posts it on NotificationCenter. The
 * limiter starts disabled, so setDiagnosticInfo must enable it first.
 */
package com.conviva.apptracker.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.RemoteConfigState;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.internal.utils.Util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * An event representing a diagnostic info of SDK error.
 */
public class DiagnosticInfo extends AbstractSelfDescribing {

    /**
     * Caps used by truncate in getDataPayload: messages and exception class names keep at most
     * 1024 characters, stack traces at most 2048.
     */
    public static final int MAX_MESSAGE_LENGTH = 1024;
    public static final int MAX_STACK_LENGTH = 2 * MAX_MESSAGE_LENGTH;
    public static final int MAX_EXCEPTION_NAME_LENGTH = MAX_MESSAGE_LENGTH;

    private static final String TAG = DiagnosticInfo.class.getSimpleName();
    private final String source;
    private final String message;
    private final Throwable throwable;
    private final JSONObject extraData;
    /**
     * Null until updateRemoteConfigInfo supplies a state; while it is null, no remote-config keys
     * are added to the payload.
     */
    private RemoteConfigState remoteConfigState;

    public DiagnosticInfo(@NonNull String source, @NonNull String message, @Nullable Throwable throwable,
                          @Nullable JSONObject extraData) {
        this.source = source;
        this.message = message;
        this.throwable = throwable;
        this.extraData = extraData;
    }


    /**
     * Returns the diagnostic info payload
     */
    @Override
    @NonNull
    public Map<String, Object> getDataPayload() {
        // truncate returns null for a null or empty message, so the fallback text keeps "msg" from
        // being empty. A 1500-character message keeps its first 1024 characters.
        String messageContent = truncate(message, MAX_MESSAGE_LENGTH);
        if (TextUtils.isEmpty(messageContent)) {
            messageContent = "Empty message found";
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("cn", source);
        payload.put("msg", messageContent);

        // An empty JSONObject is left out rather than sent as "ed".
        if (extraData != null && extraData.length() > 0) {
            payload.put("ed", extraData);
        }
        if (throwable != null) {
            payload.put("st", truncate(Util.stackTraceToString(throwable), MAX_STACK_LENGTH));
            payload.put("en", truncate(throwable.getClass().getName(), MAX_EXCEPTION_NAME_LENGTH));
        }
        addRemoteConfigInfoToPayload(payload);
        return payload;
    }

    private void addRemoteConfigInfoToPayload(HashMap<String, Object> payload) {
        if (remoteConfigState != null) {
            payload.put("rcv", remoteConfigState.remoteConfigVersion);
            payload.put("cat", remoteConfigState.currentConfigAppliedTime);
            try {
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                // Rounds the interval in minutes to two decimals: 100 seconds gives 1.666...,
                // formatted as "1.67" and stored as 1.67. DecimalFormat follows the default
                // locale, so where it writes a comma Double.valueOf throws, and the catch stores
                // the unrounded quotient instead.
                payload.put("cri", Double.valueOf(decimalFormat.format(remoteConfigState.cacheRefreshIntervalInSec / 60.0)));
            } catch (Exception e) {
                payload.put("cri", remoteConfigState.cacheRefreshIntervalInSec / 60.0);
                Logger.e(TAG, "Error while formatting cri : " + e.getLocalizedMessage());
            }
            payload.put("csrc", remoteConfigState.configSource);
            payload.put("srn", remoteConfigState.samplingRandomNumber);
            payload.put("ss", remoteConfigState.samplingStatus);
            payload.put("sd", remoteConfigState.samplingDecision);
            payload.put("spr", remoteConfigState.samplingPercentage);
        }
    }

    public void updateRemoteConfigInfo(RemoteConfigState remoteConfigState) {
        this.remoteConfigState = remoteConfigState;
    }

    /**
     * Returns the diagnostic info payload schema URI
     */
    @Override
    @NonNull
    public String getSchema() {
        // Util.getEventType reads "di" from this schema, so this event counts as urgent only if
        // the caller's urgent set contains that code.
        return "iglu:com.conviva/di/jsonschema/1-0-4";
    }

    /**
     * Returns null, not the input, for null or empty text; otherwise returns at most the first
     * length characters.
     */
    public String truncate(String message, int length) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        if (message.length() <= length) {
            return message;
        }
        return message.substring(0, length);
    }

    public static class EventLimiter {

        private static final long EVENT_CAP_TIME_IN_MILLIS = 60 * 1000L; //1 minute

        private final String TAG = EventLimiter.class.getSimpleName();
        private static EventLimiter eventLimiter;
        private int eventCap = TrackerConstants.DEFAULT_DI_EVENTS_CAP_PER_MINUTE;
        private int eventCounter;
        private long limitStartTime = System.currentTimeMillis();
        private final AtomicBoolean trackingEnabled = new AtomicBoolean(false);
        private RemoteConfigState remoteConfigState;

        /**
         * Created lazily on first use. After stop, the next call builds a fresh limiter with
         * tracking disabled, the default cap, a zero counter and a window starting at that moment.
         */
        public static EventLimiter getInstance() {
            if (eventLimiter == null) {
                eventLimiter = new EventLimiter();
            }
            return eventLimiter;
        }

        private EventLimiter() {
        }

        /**
         * Uses a fixed one-minute window. Once 60000 ms have passed since limitStartTime, the
         * window restarts at the current time and the counter goes back to zero. With a cap of 5,
         * the first five calls in a window return true and the sixth returns false until the
         * window rolls over. While tracking is disabled, every call returns false and the counter
         * is not touched.
         */
        public boolean isEventAllowed() {
            if (trackingEnabled.get()) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - limitStartTime >= EVENT_CAP_TIME_IN_MILLIS) {
                    limitStartTime = currentTime;
                    eventCounter = 0;
                    Logger.v(TAG, "Event Counter is reset and its value is " + eventCounter);
                }

                if (eventCounter < eventCap) {
                    eventCounter++;
                    Logger.v(TAG, "Event is allowed. Event counter is " + eventCounter);
                    return true;
                } else {
                    Logger.v(TAG, "Event is not allowed. Event counter is " + eventCounter);
                    return false;
                }
            }
            return false;
        }


        /**
         * A cap of zero or less makes isEventAllowed return false on every call even when enabled;
         * the counter and window are not reset here.
         */
        public void setDiagnosticInfo(boolean trackingEnabled, int diLimitPerMinute) {
            this.trackingEnabled.set(trackingEnabled);
            eventCap = diLimitPerMinute;
        }

        public void setRemoteConfigState(RemoteConfigState remoteConfigState) {
            this.remoteConfigState = remoteConfigState;

        }

        /**
         * Does not check isEventAllowed itself. It stamps the limiter's remote-config state onto
         * the event, and that state may be null, then posts the event under the key "event".
         */
        public void pushDiagnosticEvent(DiagnosticInfo diagnosticInfo) {
            Map<String, Object> notificationData = new HashMap<>();
            diagnosticInfo.updateRemoteConfigInfo(remoteConfigState);
            notificationData.put("event", diagnosticInfo);
            NotificationCenter.postNotification("ConvivaDiagnosticInfoEvent", notificationData);
        }

        public static void stop() {
            if (eventLimiter != null) {
                eventLimiter = null;
            }
        }
    }
}
