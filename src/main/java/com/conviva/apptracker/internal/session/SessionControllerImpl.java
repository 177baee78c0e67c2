/*
 * Exposes the session timeouts and the new-session callback of a tracker through the public
 * controller interface, converting between TimeMeasure values and the milliseconds that Session
 * keeps. Each call looks up the session afresh through the service provider's tracker. When there
 * is none, getters return a fixed default or null and setters change nothing, both after logging
 * an error.
 */
package com.conviva.apptracker.internal.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.util.Consumer;

import com.conviva.apptracker.controller.SessionController;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;
import com.conviva.apptracker.tracker.SessionState;
import com.conviva.apptracker.util.TimeMeasure;

import java.util.concurrent.TimeUnit;

/**
 * An implementation of {@link SessionController} over the session of the tracker. When the tracker
 * has no session, the getters return the defaults and the setters do nothing (both log).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SessionControllerImpl extends Controller implements SessionController {

    private static final String TAG = SessionControllerImpl.class.getSimpleName();

    /**
     * Returned for either timeout when the tracker has no session: 30 minutes.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 1800;

    public SessionControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    // --- Properties

    @NonNull
    @Override
    public TimeMeasure getForegroundTimeout() {
        Session session = getSession();
        if (session == null) {
            Logger.e(TAG, "Attempt to access SessionController fields when disabled");
            // The default is expressed in seconds while a live value is in milliseconds, so
            // callers must convert before comparing the raw numbers: 1800 s is 1800000 ms.
            return new TimeMeasure(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        // Session stores milliseconds, so the measure carries that unit; a value of 1800000 here
        // means 30 minutes.
        return new TimeMeasure(session.getForegroundTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void setForegroundTimeout(@NonNull TimeMeasure foregroundTimeout) {
        Session session = getSession();
        if (session == null) {
            Logger.e(TAG, "Attempt to access SessionController fields when disabled");
            return;
        }
        // Converted to milliseconds before it is stored, so 30 minutes becomes 1800000; it applies
        // from the next tracked event, whose gap is compared against it.
        session.setForegroundTimeout(foregroundTimeout.convert(TimeUnit.MILLISECONDS));
    }

    @NonNull
    @Override
    public TimeMeasure getBackgroundTimeout() {
        Session session = getSession();
        if (session == null) {
            Logger.e(TAG, "Attempt to access SessionController fields when disabled");
            return new TimeMeasure(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        return new TimeMeasure(session.getBackgroundTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void setBackgroundTimeout(@NonNull TimeMeasure backgroundTimeout) {
        Session session = getSession();
        if (session == null) {
            Logger.e(TAG, "Attempt to access SessionController fields when disabled");
            return;
        }
        session.setBackgroundTimeout(backgroundTimeout.convert(TimeUnit.MILLISECONDS));
    }

    @Nullable
    @Override
    public Consumer<SessionState> getOnSessionUpdate() {
        Session session = getSession();
        if (session == null) {
            Logger.e(TAG, "Attempt to access SessionController fields when disabled");
            return null;
        }
        // Returns whatever the session holds, which may be a callback set earlier by a session
        // configuration rather than through this controller.
        return session.getOnSessionUpdate();
    }

    @Override
    public void setOnSessionUpdate(@Nullable Consumer<SessionState> onSessionUpdate) {
        Session session = getSession();
        if (session == null) {
            Logger.e(TAG, "Attempt to access SessionController fields when disabled");
            return;
        }
        // Passing null removes the callback, so later new sessions are reported to no one.
        session.setOnSessionUpdate(onSessionUpdate);
    }

    // --- Private

    /**
     * Read from the tracker on every call, so a session created or removed later is seen.
     */
    @Nullable
    private Session getSession() {
        return serviceProvider.getTracker().getSession();
    }
}
