/*
 * Assigns each tracked event to a session and to an index within that session, deciding from the
 * gap since the previous event whether a new session begins. The constructor restores the stored
 * user id and the last session state from SharedPreferences, and creates and stores a random user
 * id once if none is found. getSessionContext then updates the in-memory state under the object's
 * lock, writes it back through saveState, and calls the update callback outside the lock, only
 * when a new session starts. The setters change only the timeouts, the background flag and the
 * callback, which the next getSessionContext call reads.
 */
package com.conviva.apptracker.internal.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.util.Consumer;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.tracker.SessionState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps the session of a tracker: which session each event belongs to and its index in it.
 * A new session starts with the first event, and with any event that comes more than the active
 * timeout (the foreground timeout, or the background timeout while the app is in background)
 * after the event before it. The state is kept in memory and saved in the SharedPreferences
 * named {@link TrackerConstants#SESSION_STATE} + "_" + namespace, so it survives a restart.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Session {

    private static final String TAG = Session.class.getSimpleName();

    /**
     * The session state is kept in the app's SharedPreferences.
     */
    public static final String STORAGE_MECHANISM = "LOCAL_STORAGE";

    // --- Keys of the saved state
    private static final String KEY_LAST_EVENT_TIMESTAMP = "lastEventTimestamp";

    // --- Private properties

    @Nullable
    private final SharedPreferences sharedPreferences;
    /**
     * Fixed for the lifetime of this object and put into every state it builds, so all sessions
     * started here share one user id. It also stays the same across restarts for as long as the
     * stored value survives.
     */
    @NonNull
    private final String userId;

    /**
     * Both timeouts are in milliseconds and compared with a strict greater-than, so a gap exactly
     * equal to the timeout keeps the current session.
     */
    private long foregroundTimeout;
    private long backgroundTimeout;
    /**
     * Every new Session starts in foreground, because this flag is never stored or restored.
     */
    private boolean isBackground = false;

    /**
     * The state after the last event, or null before the first event.
     */
    @Nullable
    private SessionState state;
    /**
     * The device time (ms) of the last event of the session.
     */
    private long lastEventTimestamp;

    /**
     * Read once per event inside getSessionContext and called only when that event starts a new
     * session, never for later events of the same session.
     */
    @Nullable
    private Consumer<SessionState> onSessionUpdate;

    // --- Constructor

    /**
     * @param context            the app context, for the saved state.
     * @param foregroundTimeout  the session timeout in foreground (ms).
     * @param backgroundTimeout  the session timeout in background (ms).
     * @param namespace          the tracker namespace; each namespace keeps its own session.
     */
    public Session(@NonNull Context context, long foregroundTimeout, long backgroundTimeout, @NonNull String namespace) {
        this.foregroundTimeout = foregroundTimeout;
        this.backgroundTimeout = backgroundTimeout;

        // getSharedPreferences may throw; the object then works in memory only, and
        // sharedPreferences stays null for its whole life, which saveState checks before writing.
        SharedPreferences preferences = null;
        try {
            preferences = context.getSharedPreferences(TrackerConstants.SESSION_STATE + "_" + namespace, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Logger.e(TAG, "Session state can't be saved: " + e.getLocalizedMessage());
        }
        sharedPreferences = preferences;

        String storedUserId = null;
        if (sharedPreferences != null) {
            try {
                storedUserId = sharedPreferences.getString(SessionState.PARAM_USER_ID, null);
                // A restored state lets the first event after a restart join the previous session
                // if it comes within the timeout of the stored last event time.
                state = loadState(sharedPreferences);
                if (state != null) {
                    // Read only when a state was restored; without one, state stays null and the
                    // first event starts a session whatever this value is.
                    lastEventTimestamp = sharedPreferences.getLong(KEY_LAST_EVENT_TIMESTAMP, 0);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Saved session state can't be read: " + e.getLocalizedMessage());
                // A partly read state is dropped so that the next event starts a fresh session; a
                // user id read before the failure is still kept.
                state = null;
            }
        }
        // Created once per namespace and stored at once, so later constructions for the same
        // namespace read it back instead of making a new one.
        if (storedUserId == null) {
            storedUserId = UUID.randomUUID().toString();
            if (sharedPreferences != null) {
                sharedPreferences.edit().putString(SessionState.PARAM_USER_ID, storedUserId).apply();
            }
        }
        userId = storedUserId;
    }

    // --- Public

    /**
     * Returns the session context of an event, starting a new session first when the active
     * timeout has passed since the last event (or when there was no event yet), and counting the
     * event in the session.
     *
     * @param eventId        the id of the event.
     * @param eventTimestamp the device time of the event (ms).
     * @return the session context of the event.
     */
    @NonNull
    public SelfDescribingJson getSessionContext(@NonNull String eventId, long eventTimestamp) {
        SessionState newState;
        boolean isNewSession;
        Consumer<SessionState> callback;
        synchronized (this) {
            // Read under the same lock as setBackground and the timeout setters, so one event
            // always sees one consistent timeout.
            long timeout = isBackground ? backgroundTimeout : foregroundTimeout;
            // Example with a 1800000 ms timeout and the last event at 1000000: an event at 2800000
            // has a gap of exactly 1800000 and stays in the session, while one at 2800001 starts a
            // new session.
            isNewSession = state == null || eventTimestamp - lastEventTimestamp > timeout;
            if (isNewSession) {
                SessionState previous = state;
                // A new session takes this event as its first, gets a fresh random id, links to
                // the old session id, gets an index one above the previous (1 when there was none)
                // and restarts the event index at 1.
                newState = new SessionState(
                        eventId,
                        formatTimestamp(eventTimestamp),
                        UUID.randomUUID().toString(),
                        previous != null ? previous.getSessionId() : null,
                        previous != null ? previous.getSessionIndex() + 1 : 1,
                        userId,
                        STORAGE_MECHANISM,
                        1);
                Logger.d(TAG, "New session: " + newState.getSessionId());
            } else {
                // The same session keeps every field of the old state and only raises the event
                // index, so event index 4 becomes 5.
                newState = new SessionState(
                        state.getFirstEventId(),
                        state.getFirstEventTimestamp(),
                        state.getSessionId(),
                        state.getPreviousSessionId(),
                        state.getSessionIndex(),
                        userId,
                        STORAGE_MECHANISM,
                        state.getEventIndex() + 1);
            }
            state = newState;
            // An event older than the last one does not move the session back in time.
            lastEventTimestamp = isNewSession ? eventTimestamp : Math.max(lastEventTimestamp, eventTimestamp);
            // Saved inside the lock, so the stored state always matches the order in which events
            // were counted.
            saveState(newState, lastEventTimestamp);
            // Captured under the lock, so a concurrent setOnSessionUpdate applies either to this
            // whole event or not at all.
            callback = onSessionUpdate;
        }
        // Called outside the lock so a slow callback does not hold up other threads tracking
        // events or changing settings; an exception from it is logged and the event still gets its
        // context.
        if (isNewSession && callback != null) {
            try {
                callback.accept(newState);
            } catch (Exception e) {
                Logger.e(TAG, "onSessionUpdate callback failed: " + e.getLocalizedMessage(), e);
            }
        }
        // Built from the local newState rather than the field, so a concurrent event cannot change
        // which state this event reports.
        return new SelfDescribingJson(TrackerConstants.SESSION_SCHEMA, newState.getSessionContext());
    }

    /**
     * Sets whether the app is in background, which decides the active timeout.
     */
    public synchronized void setBackground(boolean isBackground) {
        this.isBackground = isBackground;
    }

    public synchronized boolean isBackground() {
        return isBackground;
    }

    /**
     * @return the session timeout in foreground (ms).
     */
    public synchronized long getForegroundTimeout() {
        return foregroundTimeout;
    }

    /**
     * @param foregroundTimeout the session timeout in foreground (ms).
     */
    public synchronized void setForegroundTimeout(long foregroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
    }

    /**
     * @return the session timeout in background (ms).
     */
    public synchronized long getBackgroundTimeout() {
        return backgroundTimeout;
    }

    /**
     * @param backgroundTimeout the session timeout in background (ms).
     */
    public synchronized void setBackgroundTimeout(long backgroundTimeout) {
        this.backgroundTimeout = backgroundTimeout;
    }

    /**
     * @return the callback called with the state of each new session, or null.
     */
    @Nullable
    public synchronized Consumer<SessionState> getOnSessionUpdate() {
        return onSessionUpdate;
    }

    /**
     * @param onSessionUpdate called with the state of each new session (on the tracking thread).
     */
    public synchronized void setOnSessionUpdate(@Nullable Consumer<SessionState> onSessionUpdate) {
        this.onSessionUpdate = onSessionUpdate;
    }

    /**
     * @return the session state after the last event, or null before the first event.
     */
    @Nullable
    public synchronized SessionState getState() {
        return state;
    }

    // --- Private

    @NonNull
    private static String formatTimestamp(long timestamp) {
        // A new formatter on each call keeps the method free of shared state; the output is UTC
        // with milliseconds, so 0 gives 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    private void saveState(@NonNull SessionState sessionState, long lastTimestamp) {
        if (sharedPreferences == null) {
            return;
        }
        try {
            // One editor writes all keys together and apply returns without waiting for the disk
            // write.
            sharedPreferences.edit()
                    .putString(SessionState.PARAM_SESSION_ID, sessionState.getSessionId())
                    .putString(SessionState.PARAM_PREVIOUS_SESSION_ID, sessionState.getPreviousSessionId())
                    .putInt(SessionState.PARAM_SESSION_INDEX, sessionState.getSessionIndex())
                    .putString(SessionState.PARAM_FIRST_EVENT_ID, sessionState.getFirstEventId())
                    .putString(SessionState.PARAM_FIRST_EVENT_TIMESTAMP, sessionState.getFirstEventTimestamp())
                    .putInt(SessionState.PARAM_EVENT_INDEX, sessionState.getEventIndex())
                    .putLong(KEY_LAST_EVENT_TIMESTAMP, lastTimestamp)
                    .apply();
        } catch (Exception e) {
            Logger.e(TAG, "Session state can't be saved: " + e.getLocalizedMessage());
        }
    }

    @Nullable
    private SessionState loadState(@NonNull SharedPreferences preferences) {
        // Only a session id, a first event id and a user id together make a usable state; if any
        // is missing, no session is restored.
        String sessionId = preferences.getString(SessionState.PARAM_SESSION_ID, null);
        String firstEventId = preferences.getString(SessionState.PARAM_FIRST_EVENT_ID, null);
        String savedUserId = preferences.getString(SessionState.PARAM_USER_ID, null);
        if (sessionId == null || firstEventId == null || savedUserId == null) {
            return null;
        }
        // Missing numbers fall back to session index 1 and event index 0, so the next event in
        // this session would get event index 1.
        return new SessionState(
                firstEventId,
                preferences.getString(SessionState.PARAM_FIRST_EVENT_TIMESTAMP, null),
                sessionId,
                preferences.getString(SessionState.PARAM_PREVIOUS_SESSION_ID, null),
                preferences.getInt(SessionState.PARAM_SESSION_INDEX, 1),
                savedUserId,
                STORAGE_MECHANISM,
                preferences.getInt(SessionState.PARAM_EVENT_INDEX, 0));
    }
}
