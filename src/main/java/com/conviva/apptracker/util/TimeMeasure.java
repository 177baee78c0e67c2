/*
 * Pairs an immutable duration with its TimeUnit and converts it to other units through
 * TimeUnit.convert.
 */
package com.conviva.apptracker.util;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * A duration with its time unit, for example the session timeouts.
 */
public class TimeMeasure implements Serializable {

    public final long duration;
    @NonNull
    public final TimeUnit unit;

    /**
     * @param duration the amount of time, in the given unit.
     * @param unit     the unit of the duration.
     */
    public TimeMeasure(long duration, @NonNull TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    /**
     * Converts the duration to another unit. A conversion to a coarser unit truncates, for
     * example 90 seconds give 1 minute.
     *
     * @param toUnit the unit to convert to.
     * @return the duration in toUnit.
     */
    public long convert(@NonNull TimeUnit toUnit) {
        // TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow, so a huge
        // duration in days converted to nanoseconds clamps rather than wrapping.
        return toUnit.convert(duration, unit);
    }
}
