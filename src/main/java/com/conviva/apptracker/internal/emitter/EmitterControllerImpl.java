/*
 * Exposes the emitter's settings through EmitterController by forwarding every getter and setter
 * to the Emitter the service provider returns at that call. It holds no state of its own.
 * Defaults, null handling and side effects such as flushing all come from Emitter.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.EmitterController;
import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.emitter.EventStore;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;
import com.conviva.apptracker.network.RequestCallback;

import java.util.Map;
import java.util.Set;

/**
 * An implementation of {@link EmitterController} that reads and changes the settings of the
 * tracker's emitter.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EmitterControllerImpl extends Controller implements EmitterController {

    /**
     * The provider is kept by Controller and looked up again on every call through getEmitter.
     */
    public EmitterControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    // --- Properties

    @Nullable
    @Override
    public EventStore getEventStore() {
        // Emitter always returns the store it was built with: the configured one or an in-memory
        // default.
        return getEmitter().getEventStore();
    }

    @NonNull
    @Override
    public BufferOption getBufferOption() {
        return getEmitter().getBufferOption();
    }

    @Override
    public void setBufferOption(@NonNull BufferOption bufferOption) {
        // Applies at the emitter's next threshold flush; nothing is sent here.
        getEmitter().setBufferOption(bufferOption);
    }

    @Override
    public int getEmitRange() {
        return getEmitter().getEmitRange();
    }

    @Override
    public void setEmitRange(int emitRange) {
        // Values below 1 count as 1 when the emitter takes events.
        getEmitter().setEmitRange(emitRange);
    }

    @Override
    public int getThreadPoolSize() {
        // Fixed when the emitter was built; there is no setter to match.
        return getEmitter().getThreadPoolSize();
    }

    @Override
    public long getByteLimitGet() {
        return getEmitter().getByteLimitGet();
    }

    @Override
    public void setByteLimitGet(long byteLimitGet) {
        getEmitter().setByteLimitGet(byteLimitGet);
    }

    @Override
    public long getByteLimitPost() {
        return getEmitter().getByteLimitPost();
    }

    @Override
    public void setByteLimitPost(long byteLimitPost) {
        getEmitter().setByteLimitPost(byteLimitPost);
    }

    @Nullable
    @Override
    public RequestCallback getRequestCallback() {
        return getEmitter().getRequestCallback();
    }

    @Override
    public void setRequestCallback(@Nullable RequestCallback requestCallback) {
        // The emitter reads the callback at the end of each flush.
        getEmitter().setRequestCallback(requestCallback);
    }

    @Nullable
    @Override
    public Map<Integer, Boolean> getCustomRetryForStatusCodes() {
        return getEmitter().getCustomRetryForStatusCodes();
    }

    @Override
    public void setCustomRetryForStatusCodes(@Nullable Map<Integer, Boolean> customRetryForStatusCodes) {
        // The emitter takes a snapshot of the map once per round.
        getEmitter().setCustomRetryForStatusCodes(customRetryForStatusCodes);
    }

    @Override
    public boolean isServerAnonymisation() {
        return getEmitter().isServerAnonymisation();
    }

    @Override
    public void setServerAnonymisation(boolean serverAnonymisation) {
        getEmitter().setServerAnonymisation(serverAnonymisation);
    }

    @Override
    public int getBatchingInterval() {
        return getEmitter().getBatchingInterval();
    }

    @Override
    public void setBatchingInterval(int batchingInterval) {
        // In seconds; it does not restart a timer that is already running.
        getEmitter().setBatchingInterval(batchingInterval);
    }

    @Override
    public void setBatchingEnabled(boolean batchingEnabled) {
        // A real change makes the emitter cancel its timer and flush, or start the timer if events
        // are waiting.
        getEmitter().setBatchingEnabled(batchingEnabled);
    }

    @Override
    public boolean getBatchingEnabled() {
        return getEmitter().getBatchingEnabled();
    }

    @Override
    public Set<String> getUrgentEvents() {
        return getEmitter().getUrgentEvents();
    }

    @Override
    public void setUrgentEvents(Set<String> urgentEvents) {
        // Null makes the emitter restore its required urgent events.
        getEmitter().setUrgentEvents(urgentEvents);
    }

    // --- Private

    /**
     * Fetched from the service provider on every call, so a replaced emitter is seen.
     */
    @NonNull
    private Emitter getEmitter() {
        return serviceProvider.getEmitter();
    }
}
