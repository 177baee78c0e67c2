/*
 * Keeps tracked payloads in an EventStore and sends them over a NetworkConnection on one
 * background thread. add stores the payload and then asks flush for a level, or starts the
 * batching timer. flush merges the level into pendingFlushLevel and starts sendLoop if it is not
 * running. sendLoop passes each pending level to runFlush, which repeats sendRound. Each round
 * takes up to emitRange events, builds GET or POST requests, waits for their results and removes
 * what was sent or dropped. Volatile settings are read afresh each round; network settings and the
 * lazily built connection share networkLock; shutdown is one-way and final.
 */
package com.conviva.apptracker.internal.emitter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.configuration.NetworkConfiguration;
import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.emitter.EmitterEvent;
import com.conviva.apptracker.emitter.EventStore;
import com.conviva.apptracker.emitter.InMemoryEventStore;
import com.conviva.apptracker.emitter.Util;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.Preconditions;
import com.conviva.apptracker.network.HttpMethod;
import com.conviva.apptracker.network.NetworkConnection;
import com.conviva.apptracker.network.OkHttpNetworkConnection;
import com.conviva.apptracker.network.Request;
import com.conviva.apptracker.network.RequestCallback;
import com.conviva.apptracker.network.RequestResult;
import com.conviva.apptracker.payload.Payload;
import com.conviva.apptracker.payload.TrackerPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores the tracked payloads and sends them to the collector.
 * <p>
 * Sending follows the emitter settings: with batching off, a send starts once the store holds
 * the BufferOption's count of events; with batching on, the EventBatchingTimer flushes once per
 * interval. Urgent events flush everything at once. POST requests carry batches split by the
 * POST byte limit and the emit range; GET requests carry one event each. An event larger than
 * the byte limit is sent alone once and then dropped, whatever the result. Sent events leave the
 * store; events that failed stay for a later send (unless customRetryForStatusCodes says not to
 * retry their status code). The RequestCallback hears the counts of every flush.
 * <p>
 * Sends run on one background thread, one flush at a time; flushes asked for meanwhile run
 * after it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Emitter implements EmitterConfigurationInterface {

    private static final String TAG = Emitter.class.getSimpleName();

    /**
     * No flush is waiting.
     */
    private static final int NO_FLUSH = -1;
    /**
     * Bytes of the "stm" field the connection adds to every event: ,"stm":"1700000000000"
     */
    private static final long STM_BYTES = 22;
    /**
     * Separator between two events of a batch.
     */
    private static final long SEPARATOR_BYTES = 1;
    /**
     * Extra time allowed, beyond the connection timeouts, for a round of requests to complete.
     */
    private static final long REQUEST_WAIT_MARGIN_MILLIS = 5000;
    /**
     * Used only in the send thread's name and in log lines.
     */
    @NonNull
    private final String namespace;
    /**
     * Written by add on caller threads; read and pruned by the send thread. Set once in the
     * constructor, using the configured store or an in-memory one.
     */
    @NonNull
    private final EventStore eventStore;

    // --- Emitter settings

    @NonNull
    private volatile BufferOption bufferOption;
    /**
     * Read at the start of every round; a value below 1 counts as 1 wherever it is used, so each
     * round takes at least one event.
     */
    private volatile int emitRange;
    /**
     * Fixed at construction and handed to Executor.setThreadCount; there is no setter.
     */
    private final int threadPoolSize;
    /**
     * Read once per round in buildGetRequests, so a change applies from the next round.
     */
    private volatile long byteLimitGet;
    /**
     * Read once per round in buildPostRequests, so a change applies from the next round.
     */
    private volatile long byteLimitPost;
    /**
     * Read once at the end of each flush, not once per round.
     */
    @Nullable
    private volatile RequestCallback requestCallback;
    /**
     * Taken once per round in sendRound and passed to RequestResult.shouldRetry; null is passed
     * through as is.
     */
    @Nullable
    private volatile Map<Integer, Boolean> customRetryForStatusCodes;
    private volatile boolean serverAnonymisation;
    private volatile int batchingInterval;
    /**
     * Decides in add whether a non-urgent event waits for the timer or goes through the
     * BufferOption threshold.
     */
    private volatile boolean batchingEnabled;
    /**
     * Never null: the constructor and setUrgentEvents both fall back to
     * Util.getRequiredUrgentEvents().
     */
    @NonNull
    private volatile Set<String> urgentEvents;

    // --- Network settings

    private final Object networkLock = new Object();
    @NonNull
    private String endpoint;
    @NonNull
    private HttpMethod httpMethod;
    @Nullable
    private String customPostPath;
    /**
     * Milliseconds. sendAndWait raises it to at least 1000 before sizing its wait.
     */
    private int timeout;
    /**
     * Built from the network settings when first needed; a setter that changes them drops it.
     */
    @Nullable
    private NetworkConnection networkConnection;

    // --- State

    private final EventBatchingTimer batchingTimer = new EventBatchingTimer();
    /**
     * True from the moment a sendLoop task is submitted until that loop ends. The compareAndSet in
     * startSending keeps to one loop at a time.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Highest level asked for since the loop last took it, merged with Math::max. NO_FLUSH means
     * nothing is waiting.
     */
    private final AtomicInteger pendingFlushLevel = new AtomicInteger(NO_FLUSH);
    /**
     * One-way: set only by shutdown and never cleared.
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);
    /**
     * A ThreadPoolExecutor with no core threads and at most one thread. Tasks beyond the one
     * running wait in the unbounded queue, so sends never run in parallel.
     */
    @NonNull
    private final ExecutorService sendExecutor;

    /**
     * @param context              the application context
     * @param namespace            the namespace of the tracker the emitter sends for
     * @param network              endpoint, method, custom POST path and timeout
     * @param emitterConfiguration the emitter settings, or null for the defaults
     */
    public Emitter(@NonNull Context context,
                   @NonNull String namespace,
                   @NonNull NetworkConfiguration network,
                   @Nullable EmitterConfiguration emitterConfiguration) {
        // All three are checked before any field is set. context is checked but not kept.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(namespace);
        Preconditions.checkNotNull(network);
        this.namespace = namespace;

        // A null configuration is replaced by a default EmitterConfiguration, so every setting
        // below comes from one source.
        EmitterConfigurationInterface config = emitterConfiguration != null
                ? emitterConfiguration
                : new EmitterConfiguration();
        bufferOption = config.getBufferOption();
        emitRange = config.getEmitRange();
        threadPoolSize = config.getThreadPoolSize();
        byteLimitGet = config.getByteLimitGet();
        byteLimitPost = config.getByteLimitPost();
        requestCallback = config.getRequestCallback();
        customRetryForStatusCodes = config.getCustomRetryForStatusCodes();
        serverAnonymisation = config.isServerAnonymisation();
        batchingInterval = config.getBatchingInterval();
        batchingEnabled = config.getBatchingEnabled();
        Set<String> configUrgentEvents = config.getUrgentEvents();
        // A null set from the configuration falls back to the required urgent events, keeping the
        // field non-null.
        urgentEvents = configUrgentEvents != null ? configUrgentEvents : Util.getRequiredUrgentEvents();
        EventStore configEventStore = config.getEventStore();
        // With no store configured, events live only in memory for this emitter.
        eventStore = configEventStore != null ? configEventStore : new InMemoryEventStore();
        // Takes effect when the shared HTTP pool is next created.
        Executor.setThreadCount(threadPoolSize);

        String networkEndpoint = network.getEndpoint();
        // Null or empty falls back to the production endpoint. setEndpoint ignores the same
        // values, so endpoint is never empty.
        endpoint = networkEndpoint != null && !networkEndpoint.isEmpty()
                ? networkEndpoint
                : TrackerConstants.CONVIVA_PRODUCTION_ENDPOINT;
        HttpMethod networkMethod = network.getMethod();
        // POST is the default method when none is configured.
        httpMethod = networkMethod != null ? networkMethod : HttpMethod.POST;
        customPostPath = network.getCustomPostPath();
        timeout = network.getTimeout();

        // One thread at most, which ends when idle.
        sendExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("CV_EMT-" + namespace + "-"));
        Logger.d(TAG, "Emitter created for namespace " + namespace + " sending to " + endpoint);
    }

    // --- Adding and sending

    /**
     * Stores the payload and starts a send as the settings say: at once for an urgent event;
     * with batching off, when the store holds the BufferOption's count; with batching on, when
     * the batching timer fires.
     *
     * @param payload the event's payload
     * @param urgent  whether the event is sent at once
     */
    public void add(@NonNull Payload payload, boolean urgent) {
        // Checked before storing, so after shutdown events are dropped rather than left unsent in
        // the store.
        if (isShutdown.get()) {
            Logger.d(TAG, "Emitter is shut down: event not stored");
            return;
        }
        // Stored before any flush decision, so the size checks below and the flush itself count
        // this event.
        eventStore.add(payload);
        if (urgent) {
            flush(Util.FLUSH_ALL);
        } else if (batchingEnabled) {
            // A full emit range is sent at once. Example: emitRange 25 with 25 stored events gives
            // FLUSH_ONCE, which sends one round of 25.
            if (eventStore.getSize() >= Math.max(1, emitRange)) {
                // A full batch does not wait for the timer.
                flush(Util.FLUSH_ONCE);
            } else {
                // Fewer than emitRange waiting: the events go out when the timer fires.
                startBatchingTimer();
            }
        } else {
            // runFlush sends only while the store holds at least bufferOption.getCode() events.
            // Below that, nothing is sent and no callback is made.
            flush(Util.FLUSH_ONLY_WHEN_EXCEED_LIMIT);
        }
    }

    /**
     * Sends stored events on the background thread.
     * FLUSH_ONLY_WHEN_EXCEED_LIMIT sends while the store holds at least the BufferOption's count;
     * FLUSH_ONCE sends one round (up to emitRange events); FLUSH_ALL sends rounds until the store
     * is empty or a round leaves failed events behind. Does nothing after shutdown.
     *
     * @param level one of Util's FLUSH_* levels
     */
    public void flush(@Util.EventsFlushLevel int level) {
        if (isShutdown.get()) {
            Logger.d(TAG, "Emitter is shut down: flush ignored");
            return;
        }
        // While a send runs, the highest level asked for runs after it.
        pendingFlushLevel.accumulateAndGet(level, Math::max);
        // If a loop is already running, this does nothing. That loop reads pendingFlushLevel again
        // before it ends, so the level just merged is not lost.
        startSending();
    }

    /**
     * Stops the emitter: the batching timer is cancelled and nothing more is sent. A send under
     * way finishes its current round.
     */
    public void shutdown() {
        // compareAndSet makes repeat calls no-ops.
        if (isShutdown.compareAndSet(false, true)) {
            batchingTimer.cancelTimerIfRunning();
            // Clearing the level keeps a running loop from starting another flush. runFlush also
            // checks isShutdown before each round.
            pendingFlushLevel.set(NO_FLUSH);
            // Lets a task under way finish but rejects new ones. The rejection in startSending is
            // caught and clears isRunning.
            sendExecutor.shutdown();
            Logger.d(TAG, "Emitter shut down for namespace " + namespace);
        }
    }

    // --- Network settings

    public void setEndpoint(@NonNull String endpoint) {
        // Null or empty values are ignored, leaving the current endpoint.
        if (endpoint == null || endpoint.isEmpty()) {
            return;
        }
        synchronized (networkLock) {
            if (!endpoint.equals(this.endpoint)) {
                this.endpoint = endpoint;
                // Dropping the connection makes the next round build one for the new endpoint. A
                // round under way keeps the connection it already took.
                networkConnection = null;
            }
        }
    }

    @NonNull
    public String getEndpoint() {
        synchronized (networkLock) {
            return endpoint;
        }
    }

    public void setHttpMethod(@NonNull HttpMethod method) {
        // Null is ignored, so httpMethod always holds a method.
        if (method == null) {
            return;
        }
        synchronized (networkLock) {
            if (method != this.httpMethod) {
                this.httpMethod = method;
                networkConnection = null;
            }
        }
    }

    @NonNull
    public HttpMethod getHttpMethod() {
        synchronized (networkLock) {
            return httpMethod;
        }
    }

    public void setCustomPostPath(@Nullable String customPostPath) {
        synchronized (networkLock) {
            // Objects.equals covers null on either side. A null path is a valid setting.
            if (!Objects.equals(customPostPath, this.customPostPath)) {
                this.customPostPath = customPostPath;
                networkConnection = null;
            }
        }
    }

    @Nullable
    public String getCustomPostPath() {
        synchronized (networkLock) {
            return customPostPath;
        }
    }

    /**
     * @param timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        synchronized (networkLock) {
            // Not validated. A timeout of 0 or below is treated as 1000 ms when sendAndWait sizes
            // its wait.
            if (timeout != this.timeout) {
                this.timeout = timeout;
                networkConnection = null;
            }
        }
    }

    /**
     * @return the timeout in milliseconds
     */
    public int getTimeout() {
        synchronized (networkLock) {
            return timeout;
        }
    }

    // --- EmitterConfigurationInterface

    @NonNull
    @Override
    public EventStore getEventStore() {
        return eventStore;
    }

    @NonNull
    @Override
    public BufferOption getBufferOption() {
        return bufferOption;
    }

    @Override
    public void setBufferOption(@NonNull BufferOption bufferOption) {
        // Not acted on here. It applies at the next FLUSH_ONLY_WHEN_EXCEED_LIMIT flush.
        this.bufferOption = bufferOption;
    }

    @Override
    public int getEmitRange() {
        return emitRange;
    }

    @Override
    public void setEmitRange(int emitRange) {
        // Applies from the next round. Values below 1 count as 1.
        this.emitRange = emitRange;
    }

    @Override
    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    @Override
    public long getByteLimitGet() {
        return byteLimitGet;
    }

    @Override
    public void setByteLimitGet(long byteLimitGet) {
        this.byteLimitGet = byteLimitGet;
    }

    @Override
    public long getByteLimitPost() {
        return byteLimitPost;
    }

    @Override
    public void setByteLimitPost(long byteLimitPost) {
        this.byteLimitPost = byteLimitPost;
    }

    @Nullable
    @Override
    public RequestCallback getRequestCallback() {
        return requestCallback;
    }

    @Override
    public void setRequestCallback(@Nullable RequestCallback requestCallback) {
        // Read at the end of each flush, so a flush under way reports to the callback set when it
        // finishes.
        this.requestCallback = requestCallback;
    }

    @Nullable
    @Override
    public Map<Integer, Boolean> getCustomRetryForStatusCodes() {
        return customRetryForStatusCodes;
    }

    @Override
    public void setCustomRetryForStatusCodes(@Nullable Map<Integer, Boolean> customRetryForStatusCodes) {
        // Applies from the next round, which takes its own snapshot of the map.
        this.customRetryForStatusCodes = customRetryForStatusCodes;
    }

    @Override
    public boolean isServerAnonymisation() {
        return serverAnonymisation;
    }

    @Override
    public void setServerAnonymisation(boolean serverAnonymisation) {
        // Stored and returned only.
        this.serverAnonymisation = serverAnonymisation;
    }

    /**
     * @return the batching interval in seconds
     */
    @Override
    public int getBatchingInterval() {
        return batchingInterval;
    }

    /**
     * @param batchingInterval in seconds; used from the next start of the batching timer
     */
    @Override
    public void setBatchingInterval(int batchingInterval) {
        this.batchingInterval = batchingInterval;
    }

    /**
     * Turning batching off cancels the timer and sends if the store holds the BufferOption's
     * count; turning it on starts the timer when events wait.
     */
    @Override
    public void setBatchingEnabled(boolean batchingEnabled) {
        // Computed before the write, so only a real change cancels, starts or flushes.
        boolean changed = this.batchingEnabled != batchingEnabled;
        this.batchingEnabled = batchingEnabled;
        // Unchanged, or after shutdown: the flag is still stored, but nothing is started.
        if (!changed || isShutdown.get()) {
            return;
        }
        if (batchingEnabled) {
            // With an empty store no timer is needed; the next add starts it.
            if (eventStore.getSize() > 0) {
                startBatchingTimer();
            }
        } else {
            batchingTimer.cancelTimerIfRunning();
            // Events that were waiting for the timer now face the BufferOption threshold. If there
            // are fewer than that, they stay until more arrive.
            flush(Util.FLUSH_ONLY_WHEN_EXCEED_LIMIT);
        }
    }

    @Override
    public boolean getBatchingEnabled() {
        return batchingEnabled;
    }

    @NonNull
    @Override
    public Set<String> getUrgentEvents() {
        return urgentEvents;
    }

    /**
     * @param urgentEvents the event types sent at once; null restores the required ones
     */
    @Override
    public void setUrgentEvents(@Nullable Set<String> urgentEvents) {
        this.urgentEvents = urgentEvents != null ? urgentEvents : Util.getRequiredUrgentEvents();
    }

    // --- Private

    /**
     * @return the connection for the current network settings, built if they changed
     */
    @NonNull
    private NetworkConnection getNetworkConnection() {
        synchronized (networkLock) {
            // Null after construction or after any network setter. Example: after setEndpoint, the
            // next round builds a new OkHttpNetworkConnection from all four current values.
            if (networkConnection == null) {
                networkConnection = new OkHttpNetworkConnection(endpoint, httpMethod, customPostPath, timeout);
            }
            return networkConnection;
        }
    }

    private void startBatchingTimer() {
        // Keeps a restart queued by restartBatchingTimerIfEventsWait from reviving the timer after
        // shutdown.
        if (isShutdown.get()) {
            return;
        }
        batchingTimer.startTimerIfNotRunning(this);
    }

    /**
     * Runs the send loop on the background thread unless it already runs.
     */
    private void startSending() {
        // Only the caller that turns the flag from false to true submits a loop; the others rely
        // on the running one.
        if (isRunning.compareAndSet(false, true)) {
            try {
                sendExecutor.execute(this::sendLoop);
            } catch (Exception e) {
                // Resetting the flag lets a later flush try to submit again, for example after the
                // executor rejected the task.
                isRunning.set(false);
                Logger.e(TAG, "Could not start sending: " + e.getLocalizedMessage());
            }
        }
    }

    private void sendLoop() {
        // Records whether any flush ran, so the timer is reconsidered only after real sending.
        boolean sent = false;
        try {
            while (!isShutdown.get()) {
                // getAndSet takes and clears the level in one step. A level merged right after is
                // seen by the next iteration.
                int level = pendingFlushLevel.getAndSet(NO_FLUSH);
                if (level == NO_FLUSH) {
                    break;
                }
                runFlush(level);
                sent = true;
            }
        } catch (Throwable t) {
            // Any throwable ends the loop here instead of killing the thread silently. finally
            // still clears isRunning.
            Logger.e(TAG, "Exception while sending events: " + t.getLocalizedMessage(), t);
        } finally {
            // Cleared before the recheck below, so a flush arriving now can start its own loop.
            isRunning.set(false);
        }
        // A flush asked for between the last read of the level and the flag being cleared.
        if (pendingFlushLevel.get() != NO_FLUSH && !isShutdown.get()) {
            // The new loop restarts the timer itself when it ends, so this one returns without
            // doing so.
            startSending();
            return;
        }
        if (sent) {
            // Events kept after a failed round, or left beyond emitRange, would otherwise wait for
            // the next add.
            restartBatchingTimerIfEventsWait();
        }
    }

    /**
     * With batching on, events left in the store (failed, or beyond the emit range) go out when
     * the timer next fires.
     */
    private void restartBatchingTimerIfEventsWait() {
        // Nothing to schedule when batching is off, the emitter is shut down or the store is
        // empty.
        if (!batchingEnabled || isShutdown.get() || eventStore.getSize() == 0) {
            return;
        }
        // The timer's task runs on the single thread executor and clears the timer's flag after
        // its flush returns; queueing the restart on that executor runs it after that.
        Executor.executeSingleThreadExecutor(TAG, this::startBatchingTimer);
    }

    private void runFlush(int level) {
        int successCount = 0;
        int failureCount = 0;
        // Only the threshold level requires a minimum; FLUSH_ONCE and FLUSH_ALL send whenever at
        // least one event is stored. Example: code 10 and emitRange 10 with 23 stored: one round
        // sends 10, a second sends 10, and 3 stay because 3 < 10.
        int minimumSize = level == Util.FLUSH_ONLY_WHEN_EXCEED_LIMIT ? bufferOption.getCode() : 1;
        while (canSend() && eventStore.getSize() >= minimumSize) {
            RoundResult round = sendRound();
            successCount += round.successCount;
            failureCount += round.failureCount;
            // FLUSH_ONCE stops after one round. The other levels stop after a round that kept
            // events or removed none.
            if (level == Util.FLUSH_ONCE || !round.shouldContinue()) {
                break;
            }
        }
        // One callback per flush, with the counts summed over all its rounds.
        notifyRequestCallback(successCount, failureCount);
    }

    private boolean canSend() {
        return !isShutdown.get();
    }

    /**
     * Sends up to emitRange stored events and waits for the results: sent events, and those not
     * to be retried, leave the store.
     */
    @NonNull
    private RoundResult sendRound() {
        // Taken once, so every request of the round uses the same settings. Its method, not the
        // httpMethod field, picks GET or POST.
        NetworkConnection connection = getNetworkConnection();
        List<EmitterEvent> events = eventStore.getEmittableEvents(Math.max(1, emitRange));
        if (events.isEmpty()) {
            // Zero counts make shouldContinue false, which ends runFlush's loop.
            return new RoundResult(0, 0, 0, 0);
        }
        List<Request> requests = connection.getHttpMethod() == HttpMethod.GET
                ? buildGetRequests(events)
                : buildPostRequests(events);
        List<RequestResult> results = sendAndWait(connection, requests);

        // One snapshot per round, so a concurrent setter cannot change the rule halfway through
        // the results.
        Map<Integer, Boolean> customRetry = customRetryForStatusCodes;
        List<Long> removableIds = new ArrayList<>();
        int successCount = 0;
        int failureCount = 0;
        int retainedCount = 0;
        for (RequestResult result : results) {
            List<Long> ids = result.getEventIds();
            if (result.isSuccessful()) {
                successCount += ids.size();
                removableIds.addAll(ids);
            } else {
                failureCount += ids.size();
                // An oversize event is dropped on failure whatever its status. Other failures are
                // dropped only when shouldRetry says not to retry, for example a status the custom
                // map marks false.
                if (result.isOversize() || !result.shouldRetry(customRetry)) {
                    Logger.e(TAG, "Dropping " + ids.size() + " event(s) after status " + result.getStatusCode()
                            + (result.isOversize() ? " (oversize)" : ""));
                    removableIds.addAll(ids);
                } else {
                    retainedCount += ids.size();
                }
            }
        }
        if (!removableIds.isEmpty()) {
            // One removal call per round, covering both successes and dropped failures.
            eventStore.removeEvents(removableIds);
        }
        Logger.d(TAG, "Sent " + successCount + " event(s), " + failureCount + " failed, "
                + retainedCount + " kept for a later send");
        // removedCount counts successes plus dropped failures; retainedCount counts failures kept
        // for a later send.
        return new RoundResult(successCount, failureCount, retainedCount, removableIds.size());
    }

    /**
     * One request per event; an event over the GET byte limit is marked oversize.
     */
    @NonNull
    private List<Request> buildGetRequests(@NonNull List<EmitterEvent> events) {
        // Read once, so all requests of the round use the same limit.
        long limit = byteLimitGet;
        List<Request> requests = new ArrayList<>(events.size());
        for (EmitterEvent event : events) {
            Payload payload = event.getPayload();
            // STM_BYTES adds the field the connection appends. Example: a payload of 1990 bytes
            // with limit 2000 gives 2012, so it is oversize. It is still sent, and then dropped
            // whatever the result.
            boolean oversize = payload.getByteSize() + STM_BYTES > limit;
            requests.add(new Request(payload, event.getEventId(), oversize));
        }
        return requests;
    }

    /**
     * Batches whose JSON body stays within the POST byte limit; an event too large for a batch
     * of its own is sent alone, marked oversize.
     */
    @NonNull
    private List<Request> buildPostRequests(@NonNull List<EmitterEvent> events) {
        long limit = byteLimitPost;
        // Computed on every call from a real TrackerPayload, so it follows that class's
        // serialization.
        long wrapperBytes = postWrapperBytes();
        List<Request> requests = new ArrayList<>();
        List<Payload> batchPayloads = new ArrayList<>();
        List<Long> batchIds = new ArrayList<>();
        // Each batch's size starts with the wrapper, so the check below measures the whole body.
        long batchBytes = wrapperBytes;
        for (EmitterEvent event : events) {
            Payload payload = event.getPayload();
            long eventBytes = payload.getByteSize() + STM_BYTES;
            // This event cannot fit even in a batch of its own. It goes as a separate oversize
            // request and leaves the open batch as it is.
            if (wrapperBytes + eventBytes > limit) {
                requests.add(new Request(payload, event.getEventId(), true));
                continue;
            }
            // A separator is counted only between events, never before the first.
            long addedBytes = eventBytes + (batchPayloads.isEmpty() ? 0 : SEPARATOR_BYTES);
            // Adding this event would pass the limit, so the open batch is closed and this event
            // starts the next one. Example: limit 1000, wrapper 40, events of 322 bytes:
            // 40+322=362, +323=685, +323=1008 > 1000, so two events per batch.
            if (!batchPayloads.isEmpty() && batchBytes + addedBytes > limit) {
                requests.add(new Request(batchPayloads, batchIds));
                batchPayloads = new ArrayList<>();
                batchIds = new ArrayList<>();
                batchBytes = wrapperBytes;
                // The event opens the new batch, so it has no separator before it.
                addedBytes = eventBytes;
            }
            batchPayloads.add(payload);
            batchIds.add(event.getEventId());
            batchBytes += addedBytes;
        }
        // The last open batch has no later event to close it.
        if (!batchPayloads.isEmpty()) {
            requests.add(new Request(batchPayloads, batchIds));
        }
        return requests;
    }

    /**
     * Bytes of the batch wrapper {"schema": SCHEMA_PAYLOAD_DATA, "data": []}.
     */
    private static long postWrapperBytes() {
        TrackerPayload wrapper = new TrackerPayload();
        wrapper.add("schema", TrackerConstants.SCHEMA_PAYLOAD_DATA);
        // An empty list stands for the events array, so only the wrapper is measured.
        wrapper.add("data", Collections.emptyList());
        return wrapper.getByteSize();
    }

    /**
     * Sends the requests and waits for their results. Requests without a result in time count
     * as failed (status -1), so their events stay.
     */
    @NonNull
    private List<RequestResult> sendAndWait(@NonNull NetworkConnection connection, @NonNull List<Request> requests) {
        // Nothing to send: no network call and no wait.
        if (requests.isEmpty()) {
            return new ArrayList<>();
        }
        // One count, because the callback delivers all results at once.
        final CountDownLatch latch = new CountDownLatch(1);
        // Carries the list from the callback's thread to this one.
        final AtomicReference<List<RequestResult>> resultsRef = new AtomicReference<>();
        try {
            connection.sendRequestsAsyncAwaitResults(requests, results -> {
                resultsRef.set(results);
                latch.countDown();
            });
            // Example: 3 requests with a 5000 ms timeout wait 3 × 15000 + 5000 = 50000 ms. With a
            // timeout of 0 the 1000 ms floor gives 3 × 3000 + 5000 = 14000 ms.
            long requestTimeout = Math.max(getTimeout(), 1000);
            // Connect, write and read may each take up to the timeout.
            long waitMillis = requests.size() * (3 * requestTimeout) + REQUEST_WAIT_MARGIN_MILLIS;
            // On timeout the code goes on, and any missing results are filled in below.
            if (!latch.await(waitMillis, TimeUnit.MILLISECONDS)) {
                Logger.e(TAG, "No result for the requests within " + waitMillis + " ms");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
            Logger.e(TAG, "Interrupted while waiting for the requests");
        } catch (Exception e) {
            Logger.e(TAG, "Exception while sending the requests: " + e.getLocalizedMessage(), e);
        }
        // Null if the callback has not run. A callback that arrives later is ignored for this
        // round.
        List<RequestResult> results = resultsRef.get();
        List<RequestResult> complete = new ArrayList<>(requests.size());
        for (int i = 0; i < requests.size(); i++) {
            // Results are matched to requests by position.
            RequestResult result = results != null && i < results.size() ? results.get(i) : null;
            if (result == null) {
                Request request = requests.get(i);
                // Status -1 counts as a failure. The request's oversize flag is passed to the
                // result, so an oversize event without a result is still dropped in sendRound.
                result = new RequestResult(-1, request.oversize, request.emitterEventIds);
            }
            complete.add(result);
        }
        return complete;
    }

    private void notifyRequestCallback(int successCount, int failureCount) {
        // Read once, so the null check and the call use the same callback.
        RequestCallback callback = requestCallback;
        // No call when nothing was attempted, for example a threshold flush below the BufferOption
        // count.
        if (callback == null || successCount + failureCount == 0) {
            return;
        }
        try {
            // onSuccess only when every event of the flush was sent; any failure reports both
            // counts through onFailure.
            if (failureCount == 0) {
                callback.onSuccess(successCount);
            } else {
                callback.onFailure(successCount, failureCount);
            }
        } catch (Exception e) {
            // An exception from the callback is logged, so it cannot end the send loop.
            Logger.e(TAG, "Exception in the request callback: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Counts of one round of requests.
     */
    private static final class RoundResult {
        final int successCount;
        final int failureCount;
        final int retainedCount;
        /**
         * Successes plus failures that will not be retried; these are the events removed from the
         * store.
         */
        final int removedCount;

        RoundResult(int successCount, int failureCount, int retainedCount, int removedCount) {
            this.successCount = successCount;
            this.failureCount = failureCount;
            this.retainedCount = retainedCount;
            this.removedCount = removedCount;
        }

        /**
         * Another round makes sense only when this one emptied what it took.
         */
        boolean shouldContinue() {
            return retainedCount == 0 && removedCount > 0;
        }
    }
}
