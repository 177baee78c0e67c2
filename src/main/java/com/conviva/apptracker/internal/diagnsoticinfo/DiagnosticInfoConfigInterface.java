/*
 * Declares two read-only accessors: the diagnostic info switch and its per-minute limit.
 */
package com.conviva.apptracker.internal.diagnsoticinfo;

public interface DiagnosticInfoConfigInterface {
    boolean isEnabled();
    int getLimitPerMinute();
}
