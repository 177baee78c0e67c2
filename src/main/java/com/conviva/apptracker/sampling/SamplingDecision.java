/*
 * Records whether a sampling status was derived from the configured percentage or fell back to the
 * default.
 */
package com.conviva.apptracker.sampling;

import androidx.annotation.RestrictTo;

/**
 * How the sampling status was reached: DERIVED from the remote config's percentage, or the DEFAULT
 * (every device included) when there was nothing to sample by.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum SamplingDecision {
    DERIVED,
    DEFAULT
}
