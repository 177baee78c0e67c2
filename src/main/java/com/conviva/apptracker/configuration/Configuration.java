/*
 * Common contract for settings objects: serializable and able to produce a copy.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import java.io.Serializable;

public interface Configuration extends Serializable {
    @NonNull
    public Configuration copy();
}
