/*
 * Declares getter and setter pairs for session settings: foreground and background timeouts, which
 * must not be null, and an optional callback that receives SessionState updates and may be null.
 */
package com.conviva.apptracker.internal.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.conviva.apptracker.tracker.SessionState;
import com.conviva.apptracker.util.TimeMeasure;

/**
 * Interface which provides nullability and inheritance flexibility for
 * extracting Session configurations.
 */
public interface SessionConfigurationInterface {
    @NonNull
    TimeMeasure getForegroundTimeout();

    void setForegroundTimeout(@NonNull TimeMeasure foregroundTimeout);

    @NonNull
    TimeMeasure getBackgroundTimeout();

    void setBackgroundTimeout(@NonNull TimeMeasure backgroundTimeout);

    @Nullable
    Consumer<SessionState> getOnSessionUpdate();

    void setOnSessionUpdate(@Nullable Consumer<SessionState> onSessionUpdate);
}
