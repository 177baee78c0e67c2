package com.conviva.apptracker.internal.utils;

import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.emitter.NamedThreadFactory;
import com.conviva.apptracker.internal.tracker.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manages and schedules timer tasks using a thread pool executor.
 * <p>
 * ConvivaTimerManager is a singleton class that provides methods to schedule
 * timer tasks
 * either as one-time tasks with an initial delay or as reoccurring tasks with a
 * fixed delay
 * between executions.
 * <p>
 * Tasks are managed in a thread-safe manner, ensuring that they can be safely
 * scheduled, stopped,
 * and shutdown even when running in a multithreaded environment.
 * </p>
 */
public class ConvivaTimerManager {
    private static final String TAG = ConvivaTimerManager.class.getSimpleName();

    /**
     * Prefix for the names of timer threads, so they can be told apart in thread dumps.
     */
    private static final String PREFIX_SCHEDULED_THREAD_POOL_TIMER = "CV_STPT-";

    /**
     * A thread-safe map that stores ScheduledFuture objects associated with their
     * respective timer names.
     * This allows for efficient management and cancellation of timer tasks based on
     * their names.
     */
    Map<String, ScheduledFuture<?>> timers;

    /**
     * The ScheduledExecutorService instance used to schedule and manage timer
     * tasks.
     * This service operates as a thread pool and allows for both one-time and
     * periodic task executions.
     */
    private ScheduledExecutorService timerScheduledService;

    /**
     * {@code sInstance} is a singleton instance of the {@link ConvivaTimerManager}
     * class.
     * It is marked as volatile to ensure that changes made in one thread are
     * immediately
     * visible to other threads, preventing thread-local caching that could lead to
     * inconsistent views.
     */
    private volatile static ConvivaTimerManager sInstance;

    private ConvivaTimerManager() {
        try {
            // One timer thread, so firings run one at a time. Each firing only passes the task on
            // to Executor.executeSingleThreadExecutor. If this throws, both fields stay null and
            // later calls depend on the null checks and catch blocks.
            timerScheduledService = Executors.newScheduledThreadPool(1, new NamedThreadFactory(PREFIX_SCHEDULED_THREAD_POOL_TIMER));
            timers = new ConcurrentHashMap<>();
        } catch (Exception e) {
            Logger.e(TAG, "Exception creating ConvivaTimerManager: " + e.getMessage());
        }
    }

    /**
     * Retrieves the singleton instance of the {@link ConvivaTimerManager}.
     * <p>
     * This method implements a double-checked locking mechanism to ensure that only
     * one instance
     * of {@link ConvivaTimerManager} is created even in a multithreaded
     * environment. If the instance
     * is {@code null}, it synchronizes on the {@link ConvivaTimerManager} class
     * object and checks
     * again before creating the instance to avoid race conditions.
     * <p>
     * Example usage:
     * 
     * <pre>
     * ConvivaTimerManager timerManager = ConvivaTimerManager.getInstance();
     * if (timerManager != null) {
     *     // Use the timer manager
     * } else {
     *     Logger.e(TAG, "Failed to initialize ConvivaTimerManager.");
     * }
     * </pre>
     * 
     * @return the singleton instance of {@link ConvivaTimerManager}
     */
    static ConvivaTimerManager getInstance() {
        // Double-checked locking works only because sInstance is volatile. Without it, another
        // thread could see a half-built manager.
        if (sInstance == null) {
            synchronized (ConvivaTimerManager.class) {
                if (sInstance == null) {
                    sInstance = new ConvivaTimerManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Schedules a Timer Task with an initial delay to execute once after the
     * specified delay.
     * This version of the overloaded schedule method allows specifying an initial
     * delay for
     * the timer task.
     *
     * @param name         the unique name of the timer task for identification.
     * @param initialDelay the delay before the task is first executed.
     * @param unit         the time unit of the initial delay (e.g.,
     *                     {@link TimeUnit#MILLISECONDS}
     *                     or {@link TimeUnit#SECONDS}).
     * @param task         the task to be executed after the specified delay.
     * @return The ConvivaTimerTask object.
     */
    public static ConvivaTimerTask schedule(String name, long initialDelay, TimeUnit unit, Runnable task) {
        // An interval of 0 makes the task one-time, because isOneTime treats interval <= 0 as a
        // single run.
        ConvivaTimerTask convivaTimerTask = new ConvivaTimerTask(name, initialDelay, 0, unit, task);
        scheduleWithFixedDelay(convivaTimerTask);
        return convivaTimerTask;
    }

    /**
     * Schedules a Timer Task to execute once without delay.
     * The task will not repeat.
     *
     * @param name the unique name of the timer task for identification.
     * @param task the task to be executed.
     * @return ConvivaTimerTask object.
     */
    public static ConvivaTimerTask schedule(String name, Runnable task) {
        // No delay, so it runs as soon as the timer thread is free.
        ConvivaTimerTask convivaTimerTask = new ConvivaTimerTask(name, 0, 0, TimeUnit.MILLISECONDS, task);
        scheduleWithFixedDelay(convivaTimerTask);
        return convivaTimerTask;
    }

    /**
     * Schedules the given Timer Task. A one-time task runs once after its initial
     * delay; otherwise the task runs with a fixed delay between the end of
     * execution of one invocation and the start of the next invocation.
     *
     * @param convivaTimerTask the timer task holding the name, initial delay,
     *                         interval, time unit and task to be executed.
     */
    public static void scheduleWithFixedDelay(ConvivaTimerTask convivaTimerTask) {
        // Every failure is logged and swallowed, and the caller gets no signal. After shutdown,
        // getInstance builds a new manager and pool here.
        try {
            ConvivaTimerManager instance = ConvivaTimerManager.getInstance();

            // Create the scheduled task
            Runnable scheduledTask = () -> Executor.executeSingleThreadExecutor(
                    convivaTimerTask.getName(),
                    convivaTimerTask.getTask());

            // Schedule the Runnable for earlier created ScheduledExecutorService.
            ScheduledFuture<?> scheduledFuture;

            // One-time tasks must go through schedule.
            // ScheduledExecutorService.scheduleWithFixedDelay throws IllegalArgumentException for
            // a delay of zero or less.
            if (convivaTimerTask.isOneTime()) {
                Logger.d(TAG, "Timer started schedule: " + convivaTimerTask.getName() +
                        "with interval of " + convivaTimerTask.getInitialDelay() +
                        " in " + convivaTimerTask.getTimeUnit());
                scheduledFuture = instance.timerScheduledService.schedule(
                        scheduledTask,
                        convivaTimerTask.getInitialDelay(),
                        convivaTimerTask.getTimeUnit());
            } else {
                Logger.d(TAG, "Timer started scheduleWithFixedDelay: " + convivaTimerTask.getName() +
                        " with initial delay of " + convivaTimerTask.getInitialDelay() +
                        " at an interval of " + convivaTimerTask.getInterval() + " in " + convivaTimerTask.getTimeUnit());
                scheduledFuture = instance.timerScheduledService.scheduleWithFixedDelay(
                        scheduledTask,
                        convivaTimerTask.getInitialDelay(),
                        convivaTimerTask.getInterval(),
                        convivaTimerTask.getTimeUnit());
            }

            if (instance.timers != null) {
                // Names must be unique. A second task with the same name replaces this entry, and
                // the earlier future can then no longer be reached by stopTimer.
                instance.timers.put(convivaTimerTask.getName(), scheduledFuture);
            }
        } catch (Exception e) {
            // Only the name is logged, not the exception.
            Logger.e(TAG, "Exception during startTimer: " + convivaTimerTask.getName());
        }
    }

    /**
     * Stops and cancels the specified timer task.
     * <p>
     * This method cancels a running task if the provided {@link ConvivaTimerTask} is not
     * {@code null}. The task's name is used to locate and cancel the corresponding
     * scheduled task.
     * </p>
     *
     * @param convivaTimerTask the {@link ConvivaTimerTask} to be stopped. Can be
     *                         {@code null}, in which case
     *                         no action is taken.
     */
    public static void stopTimer(@Nullable ConvivaTimerTask convivaTimerTask) {
        if (convivaTimerTask != null) {
            stopTimer(convivaTimerTask.getName());
        }
    }

    /**
     * Stops and cancels the timer with the specified name.
     * <p>
     * This method attempts to cancel a scheduled task identified by its name. If
     * the task is currently running or scheduled and has not been cancelled, it
     * will be stopped. The method also removes the task from the internal map of
     * timers.
     * </p>
     *
     * @param name the name of the timer to be stopped.
     */
    public static void stopTimer(String name) {
        try {
            ConvivaTimerManager instance = ConvivaTimerManager.getInstance();

            // If the constructor failed, timers is null and this throws. The catch below then logs
            // it.
            ScheduledFuture<?> scheduledFuture = instance.timers.get(name);
            // A one-time task that already finished is not cancelled, so it passes this check and
            // is removed. An entry whose future was cancelled elsewhere stays in the map.
            if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
                // true interrupts the firing if it is running on the timer thread at that moment.
                scheduledFuture.cancel(true);
                if (instance.timers != null) {
                    instance.timers.remove(name);
                }
                Logger.d(TAG, "Timer stopped: " + name);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception during stopping the timer: " + name);
        }
    }

    /**
     * Stops all currently scheduled timers and clears the timers map.
     * This method ensures that each timer in the map is stopped
     * before clearing the map itself.
     */
    public static void stopAllTimers() {
        try {
            ConvivaTimerManager instance = ConvivaTimerManager.getInstance();
            // Iterating a ConcurrentHashMap key set is weakly consistent, so stopTimer removing
            // entries during the loop does not throw ConcurrentModificationException.
            for (String name : instance.timers.keySet()) {
                stopTimer(name);
            }
            if (instance.timers != null) {
                // Clears the entries stopTimer skipped, such as futures that were already
                // cancelled.
                instance.timers.clear();
            }
            Logger.d(TAG, "All timers stopped.");
        } catch (Exception e) {
            Logger.e(TAG, "Exception stopping all the timers.");
        }
    }

    /**
     * Shuts down the ConvivaTimerManager and its associated resources.
     * This method stops all running timers and shuts down the scheduled executor
     * service.
     */
    public static void shutdown() {
        try {
            // Reads sInstance directly so that a shutdown with no manager does not create one just
            // to close it.
            if (sInstance != null) {
                stopAllTimers();
                // Does not wait for a firing that is already running to end.
                sInstance.timerScheduledService.shutdown();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Message: " + e.getMessage());
        } finally {
            // Cleared even after a failure, so the next getInstance builds a fresh thread pool.
            sInstance = null;
        }
    }
}
