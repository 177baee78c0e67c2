/*
 * A static null check that throws a NullPointerException with no message, or returns its argument
 * so the check can be used inline.
 */
package com.conviva.apptracker.internal.utils;

import androidx.annotation.Nullable;

/**
 * Argument checks for the SDK's public entry points.
 */
public class Preconditions {

    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
