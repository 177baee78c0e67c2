/*
 * Lists TLS protocol versions; toString turns underscores into dots, so TLSv1_2 prints as TLSv1.2.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum TLSVersion {
    TLSv1_1,
    TLSv1_2;

    @NonNull
    @Override
    public String toString() {
        return name().replace("_", ".");
    }
}
