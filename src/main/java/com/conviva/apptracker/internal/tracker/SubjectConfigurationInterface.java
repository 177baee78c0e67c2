package com.conviva.apptracker.internal.tracker;

import androidx.annotation.Nullable;

/**
 * The user values sent with every event.
 */
public interface SubjectConfigurationInterface {

    /**
     * @return the user id, or null when none is set.
     */
    @Nullable
    String getUserId();

    /**
     * @param userId the user id, or null to send none.
     */
    void setUserId(@Nullable String userId);
}
