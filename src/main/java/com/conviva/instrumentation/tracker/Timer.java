/*
 * Captures a wall-clock start time at construction; end() records an end time and a non-negative
 * duration. The volatile fields let one thread end the timer while another reads the result.
 */
package com.conviva.instrumentation.tracker;

/**
 * Measures the duration of one network request. The timer starts when it is constructed and
 * stops at each call to {@link #end()}; a later call moves the end time.
 * Until end() is called, endTimeMillis and durationInMillis are 0.
 * The fields are public so Kotlin can read them as properties, and getters exist for Java callers.
 */
public class Timer {

    public volatile long startTimeMillis;
    public volatile long endTimeMillis;
    public volatile long durationInMillis;

    public Timer() {
        startTimeMillis = System.currentTimeMillis();
    }

    /** Stops the timer and records the duration since construction. */
    public void end() {
        long now = System.currentTimeMillis();
        endTimeMillis = now;
        // Clamped at 0 for when the system clock moves back between start and end: with start 5000
        // and now 4990, now - start is -10, which is stored as 0.
        durationInMillis = Math.max(now - startTimeMillis, 0);
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }
}
