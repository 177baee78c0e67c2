/*
 * Lists the two sampling levels that a remote config "sl" string is matched against by name.
 */
package com.conviva.apptracker.sampling;

import androidx.annotation.RestrictTo;

/**
 * The sampling levels of a controlled ingestion action. The remote config's "sl" value is compared
 * with toString() ignoring case: RCFG samples by the selector's percentage, NONE excludes the
 * device.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum Sampling {
    RCFG,
    NONE
}
