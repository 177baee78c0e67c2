/*
 * Declares the emitter settings an implementation exposes: storage, buffering, GET and POST size
 * limits, a request callback, per-status-code retry overrides, anonymisation, batching and urgent
 * event names. Most come as getter and setter pairs, so they can be changed after construction.
 * The event store and the thread pool size only have getters here.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.emitter.EventStore;
import com.conviva.apptracker.network.RequestCallback;

import java.util.Map;
import java.util.Set;

public interface EmitterConfigurationInterface {
    @Nullable
    EventStore getEventStore();

    @NonNull
    BufferOption getBufferOption();

    void setBufferOption(@NonNull BufferOption bufferOption);

    int getEmitRange();

    void setEmitRange(int emitRange);

    int getThreadPoolSize();

    long getByteLimitGet();

    void setByteLimitGet(long byteLimitGet);

    long getByteLimitPost();

    void setByteLimitPost(long byteLimitPost);

    @Nullable
    RequestCallback getRequestCallback();

    void setRequestCallback(@Nullable RequestCallback requestCallback);

    /**
     * Both the getter and the setter accept null, so an implementation must allow the absence of
     * an override map.
     */
    @Nullable
    Map<Integer, Boolean> getCustomRetryForStatusCodes();

    void setCustomRetryForStatusCodes(@Nullable final Map<Integer, Boolean> customRetryForStatusCodes);

    boolean isServerAnonymisation();

    void setServerAnonymisation(boolean serverAnonymisation);

    int getBatchingInterval();

    void setBatchingInterval(int batchingInterval);

    void setBatchingEnabled(boolean batchingEnabled);

    /**
     * Pairs with setBatchingEnabled; the batching interval has its own separate getter and setter.
     */
    boolean getBatchingEnabled();

    Set<String> getUrgentEvents();

    void setUrgentEvents(Set<String> urgentEvents);
}
