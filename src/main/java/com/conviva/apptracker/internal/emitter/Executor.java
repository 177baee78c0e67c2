/*
 * Holds two process-wide executors in static fields. One is a scheduled pool of threadCount
 * threads, used by getHTTPExecutor and the execute overloads. The other is a single-thread
 * executor, used by the executeSingleThreadExecutor overloads, which runs its tasks one at a time
 * in submission order. The synchronized getters rebuild an executor if a shutdown method has
 * nulled its field. Every submission wraps the runnable, so a throwable from the task, or an
 * exception from submitting it, reaches an ExceptionHandler instead of escaping. The overloads
 * without a handler supply one that logs.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.tracker.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Executor {

    private static final String TAG = Executor.class.getSimpleName();


    /**
     * Receives either the throwable raised by the task on a worker thread or the exception raised
     * on the caller's thread when submission fails, such as a RejectedExecutionException from a
     * shut-down executor.
     */
    @FunctionalInterface
    public interface ExceptionHandler {
        void handle(@Nullable Throwable e);
    }

    // Default thread pool size
    public static int threadCount = 2;
    /**
     * Thread name prefixes passed to NamedThreadFactory, one for each of the two executors.
     */
    private static final String PREFIX_SCHEDULED_THREAD_POOL = "CV_STP-";
    private static final String PREFIX_SINGLE_THREAD_EXECUTOR = "CV_STE-";


    /**
     * Built at class load with the value threadCount has then, which is 2 because threadCount is
     * declared and initialised first. A later setThreadCount only affects a pool created after
     * shutdownScheduledThreadPoolExecutor.
     */
    private static ExecutorService executor = Executors.newScheduledThreadPool(threadCount,
            new NamedThreadFactory(PREFIX_SCHEDULED_THREAD_POOL));
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(PREFIX_SINGLE_THREAD_EXECUTOR));

    // --------------------------------------
    // Public Methods
    // --------------------------------------
    public static synchronized ExecutorService getHTTPExecutor(String source) {
        Logger.v("Executor", "getHTTPExecutor : executor :: " + source + " : " + executor);
        // The lock on the class means concurrent callers arriving after a shutdown create only one
        // replacement pool between them.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(threadCount, new NamedThreadFactory(PREFIX_SCHEDULED_THREAD_POOL));
        }
        return executor;

    }

    public static synchronized ExecutorService getSingleThreadExecutor(String source) {
        // Calls whose source is ANRDetector skip the verbose log, so only other sources are logged
        // on each lookup.
        if (!source.equals("ANRDetector")) {
            Logger.v("Executor", "getExecutor : singleThreadExecutor :: " + source + " : " + singleThreadExecutor);
        }
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(PREFIX_SINGLE_THREAD_EXECUTOR));
        }
        return singleThreadExecutor;
    }


    /**
     * Execute a runnable.
     *
     * @param runnable The runnable to execute.
     */
    public static void execute(@Nullable String sourceName, @Nullable Runnable runnable) {
        // Passes false, so failures from this overload go to Logger.e rather than to diagnostic
        // tracking.
        execute(false, sourceName, runnable);
    }

    public static void executeSingleThreadExecutor(String source, @Nullable Runnable runnable, @Nullable ExceptionHandler handler) {
        ExecutorService executor = getSingleThreadExecutor(source);
        // The outer try catches failure to submit. The inner try catches anything the task throws.
        // A null runnable becomes a no-op task, and a null handler means exceptions are dropped
        // silently.
        try {
            executor.execute(() -> {
                try {
                    if (runnable != null) {
                        runnable.run();
                    }
                } catch (Throwable t) {
                    if (handler != null) {
                        handler.handle(t);
                    }
                }
            });
        } catch (Exception t) {
            if (handler != null) {
                handler.handle(t);
            }
        }
    }

    public static void executeSingleThreadExecutor(@Nullable String sourceName, @Nullable Runnable runnable) {
        executeSingleThreadExecutor(false, sourceName, runnable);
    }

    public static void executeSingleThreadExecutor(boolean reportsOnDiagnostic, @Nullable String sourceName, @Nullable Runnable runnable) {
        // A null source name is replaced with a fixed placeholder, so the log tag and the
        // diagnostic source are never null.
        String safeSourceName = sourceName == null ? "Source not provided" : sourceName;
        Executor.executeSingleThreadExecutor(safeSourceName, runnable, t -> {
            // Falls back to a fixed text when the throwable or its localized message is null, so
            // the logger always gets a message string.
            String message = t == null ? null : t.getLocalizedMessage();
            message = message == null ? "No message provided." : message;
            if (reportsOnDiagnostic) {
                Logger.trackDiagnosticInfo(safeSourceName, message, t);
            } else {
                Logger.e(safeSourceName, message, t);
            }
        });
    }

    /**
     * Same handler logic as the single-thread overload, but tasks go to the scheduled pool and may
     * run in parallel with one another.
     */
    public static void execute(boolean reportsOnDiagnostic, @Nullable String sourceName, @Nullable Runnable runnable) {
        String safeSourceName = sourceName == null ? "Source not provided" : sourceName;
        Executor.execute(safeSourceName, runnable, t -> {
            String message = t == null ? null : t.getLocalizedMessage();
            message = message == null ? "No message provided." : message;
            if (reportsOnDiagnostic) {
                Logger.trackDiagnosticInfo(safeSourceName, message, t);
            } else {
                Logger.e(safeSourceName, message, t);
            }
        });
    }

    /**
     * Execute a runnable.
     *
     * @param runnable  The runnable to execute.
     * @param handler   The exception handler which will be called if an exception is thrown during execution.
     */
    public static void execute(String source, @Nullable Runnable runnable, @Nullable ExceptionHandler handler) {
        // Only execute is used on the scheduled pool, so tasks start as soon as a thread is free.
        // With at least two threads, their relative order is not guaranteed.
        ExecutorService executor = getHTTPExecutor(source);
        try {
            executor.execute(() -> {
                try {
                    if (runnable != null) {
                        runnable.run();
                    }
                } catch (Throwable t) {
                    if (handler != null) {
                        handler.handle(t);
                    }
                }
            });
        } catch (Exception t) {
            if (handler != null) {
                handler.handle(t);
            }
        }
    }

    /**
     * Stops the singleThreadExecutor and insures no further tasks can be submitted.
     */
    @Nullable
    public static ExecutorService shutdownSingleThreadExecutor() {
        // The old instance is returned even after the field is cleared, so the caller can still
        // wait on or inspect it. shutdown lets already queued tasks finish but rejects new
        // submissions to that instance.
        ExecutorService shutdownThreads = singleThreadExecutor;
        try {
            if (singleThreadExecutor != null) {
                Logger.d("Executor", "shutdown singleThreadExecutor.isShutdown()=" + singleThreadExecutor.isShutdown());
                if (!singleThreadExecutor.isShutdown()) {
                    singleThreadExecutor.shutdown();
                    // The field is cleared only when this call performed the shutdown, so the next
                    // getSingleThreadExecutor builds a fresh executor.
                    singleThreadExecutor = null;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception inside shutdownSingleThreadExecutor :: " + e.getLocalizedMessage());
            return shutdownThreads;
        }
        return shutdownThreads;
    }

    /**
     * Stops the executor and insures no further tasks can be submitted.
     */
    @Nullable
    public static ExecutorService shutdownScheduledThreadPoolExecutor() {
        // Same pattern as the single-thread shutdown, applied to the scheduled pool. Clearing the
        // field is also the only way a changed threadCount takes effect.
        ExecutorService shutdownThreads = executor;
        try {
            if (executor != null) {
                Logger.d("Executor", "shutdown executor.isShutdown()=" + executor.isShutdown());
                if (!executor.isShutdown()) {
                    executor.shutdown();
                    executor = null;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception inside shutdownScheduledThreadPoolExecutor :: " + e.getLocalizedMessage());
            return shutdownThreads;
        }
        return shutdownThreads;
    }

    /**
     * It only changes the value of threadCount; it takes effect when the thread pool is next created.
     * Values below 2 are ignored.
     *
     * @param newThreadCount The new thread pool size.
     */
    public static void setThreadCount(int newThreadCount) {
        if (newThreadCount >= 2) {
            threadCount = newThreadCount;
        }
    }

    /**
     * Returns the configured value, which can differ from the size of the live pool if it was
     * changed after that pool was created.
     */
    public static int getThreadCount() {
        return threadCount;
    }

}
