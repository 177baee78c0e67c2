/*
 * Stores the two session timeouts as TimeMeasure values, plus an optional callback for session
 * state changes, behind the session configuration interface. The JSON constructor first installs
 * 30-minute defaults through the main constructor and then replaces each timeout with seconds read
 * from the JSON, so both fields are non-null whether or not parsing succeeds. copy() gives a new
 * instance that shares the same timeout objects and callback.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.conviva.apptracker.internal.session.SessionConfigurationInterface;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.tracker.SessionState;
import com.conviva.apptracker.util.TimeMeasure;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Session timeouts: a new session starts when no event was tracked for the foreground timeout
 * while in the foreground, or for the background timeout while in the background.
 */
public class SessionConfiguration implements SessionConfigurationInterface, Configuration {

    /**
     * 30 minutes, for both timeouts when the JSON gives none.
     */
    public static final long DEFAULT_TIMEOUT_IN_SEC = 30 * 60;

    /**
     * Never null: every constructor assigns both timeouts before returning.
     */
    @NonNull
    private TimeMeasure foregroundTimeout;
    @NonNull
    private TimeMeasure backgroundTimeout;
    /**
     * Null means no callback. This class only stores it and never calls it.
     */
    @Nullable
    private Consumer<SessionState> onSessionUpdate;

    public SessionConfiguration(@NonNull TimeMeasure foregroundTimeout, @NonNull TimeMeasure backgroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
        this.backgroundTimeout = backgroundTimeout;
    }

    /**
     * Uses the keys "foregroundTimeout" and "backgroundTimeout", both in seconds. A missing key
     * gives 30 minutes; a failure is logged and the timeouts not yet read keep 30 minutes.
     */
    public SessionConfiguration(@NonNull JSONObject config) {
        // Delegating first gives both @NonNull fields a value before the try, so an exception
        // cannot leave them null.
        this(new TimeMeasure(DEFAULT_TIMEOUT_IN_SEC, TimeUnit.SECONDS),
                new TimeMeasure(DEFAULT_TIMEOUT_IN_SEC, TimeUnit.SECONDS));
        try {
            // Values are taken as seconds and are not range checked. For example,
            // {"foregroundTimeout": 600} gives 10 minutes in the foreground and 1800 s (30
            // minutes) in the background; a negative value is stored as it is.
            long foreground = config.optLong("foregroundTimeout", DEFAULT_TIMEOUT_IN_SEC);
            this.foregroundTimeout = new TimeMeasure(foreground, TimeUnit.SECONDS);
            long background = config.optLong("backgroundTimeout", DEFAULT_TIMEOUT_IN_SEC);
            this.backgroundTimeout = new TimeMeasure(background, TimeUnit.SECONDS);
        } catch (Exception e) {
            String TAG = SessionConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in SessionConfiguration :: " + e.getLocalizedMessage());
        }
    }

    @NonNull
    @Override
    public TimeMeasure getForegroundTimeout() {
        return foregroundTimeout;
    }

    @Override
    public void setForegroundTimeout(@NonNull TimeMeasure foregroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
    }

    @NonNull
    @Override
    public TimeMeasure getBackgroundTimeout() {
        return backgroundTimeout;
    }

    @Override
    public void setBackgroundTimeout(@NonNull TimeMeasure backgroundTimeout) {
        this.backgroundTimeout = backgroundTimeout;
    }

    @Nullable
    @Override
    public Consumer<SessionState> getOnSessionUpdate() {
        return onSessionUpdate;
    }

    @Override
    public void setOnSessionUpdate(@Nullable Consumer<SessionState> onSessionUpdate) {
        this.onSessionUpdate = onSessionUpdate;
    }

    @NonNull
    @Override
    public Configuration copy() {
        // TimeMeasure is immutable, so the copy can share the timeouts.
        SessionConfiguration copy = new SessionConfiguration(foregroundTimeout, backgroundTimeout);
        // The callback is shared by reference, not duplicated.
        copy.onSessionUpdate = onSessionUpdate;
        return copy;
    }
}
