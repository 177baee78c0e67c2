package com.conviva.apptracker.internal.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Immutable timer settings. An interval of zero or less means a single run after initialDelay.
 */
public class ConvivaTimerTask {
    private final String name;

    /**
     * Time to wait between successive executions.
     * This is the delay between each repeated execution.
     */
    private final long interval;

    /**
     * Time to wait before starting repeated executions.
     * This is the delay before the first execution.
     */
    private final long initialDelay;
    private final TimeUnit timeUnit;
    private final Runnable task;

    /**
     * Repeating task that starts with no initial delay.
     */
    public ConvivaTimerTask(@NonNull String name, long interval, TimeUnit timeUnit, Runnable task) {
        this(name, 0, interval, timeUnit, task);
    }

    /**
     * initialDelay comes before interval here, while the four-argument form takes interval only.
     */
    public ConvivaTimerTask(@NonNull String name, long initialDelay, long interval, TimeUnit timeUnit, Runnable task) {
        this.name = name;
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.timeUnit = timeUnit;
        this.task = task;
    }

    public String getName() {
        return this.name;
    }

    public long getInitialDelay() {
        return this.initialDelay;
    }

    public long getInterval() {
        return this.interval;
    }

    public TimeUnit getTimeUnit() {
        return this.timeUnit;
    }

    public Runnable getTask() {
        return this.task;
    }

    /**
     * ConvivaTimerManager uses this to choose schedule over scheduleWithFixedDelay.
     */
    public boolean isOneTime() {
        return (this.interval <= 0);
    }
}
