/*
 * Runs at most one delayed Emitter flush at a time. startTimer adds random jitter to the emitter's
 * batching interval and schedules flush(FLUSH_ONCE) through ConvivaTimerManager. An AtomicBoolean
 * marks that a run is pending. Only the call that flips it from false to true schedules, so
 * repeated starts while a run is pending do nothing. When the task finishes, it clears its handle
 * and the flag, which makes each start fire once. cancelTimer does the same from outside.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.RestrictTo;

import com.conviva.apptracker.emitter.Util;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.ConvivaTimerManager;
import com.conviva.apptracker.internal.utils.ConvivaTimerTask;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventBatchingTimer {
    /**
     * Handle of the scheduled task, or null after a cancel. The task compares it with its own
     * handle to tell whether it is still the current one.
     */
    private ConvivaTimerTask eventBatchingTimerTask;
    /**
     * True from the moment a start wins the compare-and-set until the task finishes or cancelTimer
     * runs.
     */
    private final AtomicBoolean isEventBatchingTimerRunning = new AtomicBoolean(false);
    private static final String TAG = EventBatchingTimer.class.getSimpleName();

    public void startTimer(Emitter emitter) {
        // A null emitter is logged and ignored, and the running flag is left untouched.
        if (emitter == null) {
            Logger.d(TAG, "emitter is null!!");
            return;
        }
        int interval = emitter.getBatchingInterval();
        // The jitter is drawn from zero up to BATCHING_TIMER_JITTER_RANGE minus one and is counted
        // in seconds. For example, an interval of 30 with a draw of 4 schedules the flush 34
        // seconds out.
        interval = interval + ThreadLocalRandom.current().nextInt(Util.BATCHING_TIMER_JITTER_RANGE);
        this.startTimer(interval, () -> emitter.flush(Util.FLUSH_ONCE));
        Logger.d(TAG, "Start the timer. The task will execute in " + interval + " seconds.");
    }

    void startTimer(int batchingIntervalSec, @NotNull Runnable callback) {
        // Only the thread that changes the flag from false to true schedules. A start while a run
        // is pending returns at once, so the pending delay is never pushed back.
        if (isEventBatchingTimerRunning.compareAndSet(false, true)) {
            // Stops any task still referenced before scheduling a new one, so this instance keeps
            // only one registered task.
            cancelTimerWithoutChangingFlag();
            // A one-element array lets the lambda see the task returned by the schedule call it is
            // passed into. A plain local could not, because it is assigned only after that call
            // returns.
            ConvivaTimerTask[] scheduled = new ConvivaTimerTask[1];
            synchronized (this) {
                // The name carries this object's identity hash, so timers from different instances
                // get distinct names.
                scheduled[0] = eventBatchingTimerTask = ConvivaTimerManager.schedule(TAG + "-" + System.identityHashCode(this), batchingIntervalSec,
                        TimeUnit.SECONDS,
                        () -> {
                            try {
                                callback.run();
                                Logger.d(TAG, "Batching timer executed.");
                            } catch (Exception e) {
                                Logger.e(TAG, "Exception startTimer callback:: " + e.getLocalizedMessage());
                            } finally {
                                // Clearing the flag in finally lets the next start schedule again even
                                // if the flush threw; a newer task scheduled meanwhile is left running.
                                synchronized (this) {
                                    if (eventBatchingTimerTask == scheduled[0]) {
                                        cancelTimer();
                                    }
                                }
                            }
                        }
                        );
            }
        }
    }

    /**
     * Also called by the task itself once it has run, which is what returns the timer to the
     * not-running state between batches.
     */
    public void cancelTimer() {
        cancelTimerWithoutChangingFlag();
        isEventBatchingTimerRunning.set(false);
        Logger.d(TAG, "Timer cancelled.");
    }

    public boolean isEventBatchingTimerRunning() {
        return isEventBatchingTimerRunning.get();
    }

    /**
     * This check alone does not prevent a race; the compare-and-set inside startTimer still
     * decides which of two concurrent callers schedules.
     */
    public void startTimerIfNotRunning(Emitter emitter) {
        if (!isEventBatchingTimerRunning()) {
            startTimer(emitter);
        }
    }

    public void cancelTimerIfRunning() {
        if (isEventBatchingTimerRunning()) {
            cancelTimer();
        }
    }

    /**
     * Leaves the flag as it is. startTimer uses this right after setting the flag to true, where
     * clearing the flag would let a second start slip in.
     */
    private void cancelTimerWithoutChangingFlag() {
        ConvivaTimerManager.stopTimer(eventBatchingTimerTask);
        eventBatchingTimerTask = null;
    }
}
