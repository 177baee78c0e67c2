/*
 * Holds the sampling level string of a controlled ingestion action as filled by Gson from "sl";
 * getSl turns a missing value into an empty string so callers can compare it without a null check.
 */
package com.conviva.apptracker.sampling;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.Serializable;

/**
 * The "act" object of the remote config's controlled ingestion: what to do with the selected
 * devices. Filled by Gson from {"sl": "..."}, where sl is compared with {@link Sampling} ignoring case.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Action implements Serializable {

    @Nullable
    private String sl;

    /**
     * @return the sampling level, or "" when none was given, which ControlledIngestion treats as no
     * sampling.
     */
    @NonNull
    public String getSl() {
        return sl != null ? sl : "";
    }

    public void setSl(@Nullable String sl) {
        this.sl = sl;
    }
}
