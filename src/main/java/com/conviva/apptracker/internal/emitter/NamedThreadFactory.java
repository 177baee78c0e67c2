/*
 * Builds the threads for an executor: each gets the prefix followed by a counter, is marked as a
 * daemon and is set to normal priority.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it creates prefix + a running number, so the SDK's threads can be told apart
 * in thread dumps. The threads are daemon threads, so they never keep a process alive.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NamedThreadFactory implements ThreadFactory {

    @NonNull
    private final String prefix;
    /**
     * The counter is shared by all calls and is atomic, so threads made at the same time still get
     * distinct names. For the prefix "rc-", the first thread is "rc-1" and the next is "rc-2".
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(@NonNull String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        // A new thread takes the priority of the thread that creates it, so it is reset here when
        // the creator runs at another priority.
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
