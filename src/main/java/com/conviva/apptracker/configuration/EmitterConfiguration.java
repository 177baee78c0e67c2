/*
 * Holds the emitter settings as plain mutable fields that start at library defaults and can be
 * changed by the setters or, all at once, by the JSON constructor. The JSON constructor reads its
 * keys in a fixed order inside one try block, so an exception on one key leaves every later key at
 * its default. copy() gives an independent instance: the retry map and the urgent event set are
 * duplicated, while the event store and request callback are shared.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.emitter.EventStore;
import com.conviva.apptracker.emitter.Util;
import com.conviva.apptracker.internal.emitter.EmitterConfigurationInterface;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.network.RequestCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How the emitter stores, batches and sends events.
 */
public class EmitterConfiguration implements EmitterConfigurationInterface, Configuration {

    /**
     * Fallback for emitRange, used both by the no-argument constructor and by a JSON config
     * without that key.
     */
    public static final int DEFAULT_EMIT_RANGE = 150;
    public static final int DEFAULT_THREAD_POOL_SIZE = 15;
    public static final long DEFAULT_BYTE_LIMIT_GET = 40000;

    @NonNull
    private BufferOption bufferOption = BufferOption.DefaultGroup;
    private int emitRange = DEFAULT_EMIT_RANGE;
    /**
     * threadPoolSize has a getter but no setter here; only the JSON constructor can change it from
     * DEFAULT_THREAD_POOL_SIZE.
     */
    private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
    private long byteLimitGet = DEFAULT_BYTE_LIMIT_GET;
    /**
     * The field default assumes batching is on. The JSON constructor picks the post limit from
     * batchingEnabled, but setBatchingEnabled leaves this value as it is.
     */
    private long byteLimitPost = Util.BYTE_LIMIT_POST_BATCHING_ENABLED;
    /**
     * Null lets the emitter use its own store.
     */
    @Nullable
    private EventStore eventStore;
    @Nullable
    private RequestCallback requestCallback;
    /**
     * Null means no custom retry rules were given; the JSON constructor fills it only when the key
     * holds an object.
     */
    @Nullable
    private Map<Integer, Boolean> customRetryForStatusCodes;
    private boolean serverAnonymisation = false;
    /**
     * In seconds.
     */
    private int batchingInterval = Util.BATCHING_INTERVAL_DEFAULT;
    private boolean batchingEnabled = Util.BATCHING_ENABLED_DEFAULT;
    /**
     * Never null: the field starts from the required urgent events and setUrgentEvents swaps null
     * for them again. copy() relies on this when it duplicates the set.
     */
    @NonNull
    private Set<String> urgentEvents = Util.getRequiredUrgentEvents();

    public EmitterConfiguration() {
    }

    /**
     * Uses keys named as the fields: "bufferOption" (a BufferOption name, any case), "emitRange",
     * "threadPoolSize", "byteLimitGet", "byteLimitPost", "serverAnonymisation",
     * "batchingInterval" (s), "batchingEnabled", "urgentEvents" (array of event types, replacing
     * the defaults) and "customRetryForStatusCodes" (object of status code to boolean). Missing
     * keys keep their defaults, except that byteLimitPost defaults to
     * BYTE_LIMIT_POST_BATCHING_DISABLED when batching is disabled. A failure is logged and the
     * keys not yet read keep their defaults.
     */
    public EmitterConfiguration(@NonNull JSONObject config) {
        try {
            // A missing key yields the empty string, which matches no constant, so bufferOption
            // stays DefaultGroup; an unknown name such as "fast" does the same.
            String bufferOptionName = config.optString("bufferOption", "");
            for (BufferOption option : BufferOption.values()) {
                if (option.name().equalsIgnoreCase(bufferOptionName)) {
                    bufferOption = option;
                }
            }
            emitRange = config.optInt("emitRange", DEFAULT_EMIT_RANGE);
            threadPoolSize = config.optInt("threadPoolSize", DEFAULT_THREAD_POOL_SIZE);
            byteLimitGet = config.optLong("byteLimitGet", DEFAULT_BYTE_LIMIT_GET);
            serverAnonymisation = config.optBoolean("serverAnonymisation", false);
            batchingInterval = config.optInt("batchingInterval", Util.BATCHING_INTERVAL_DEFAULT);
            // batchingEnabled is read before byteLimitPost because it chooses that key's fallback,
            // so the two lines must keep this order.
            batchingEnabled = config.optBoolean("batchingEnabled", Util.BATCHING_ENABLED_DEFAULT);
            byteLimitPost = config.optLong("byteLimitPost", batchingEnabled
                    ? Util.BYTE_LIMIT_POST_BATCHING_ENABLED
                    : Util.BYTE_LIMIT_POST_BATCHING_DISABLED);
            JSONArray urgentEventsJson = config.optJSONArray("urgentEvents");
            if (urgentEventsJson != null) {
                // Entries are collected in a local set and assigned only after the loop, so an
                // entry that makes getString throw leaves urgentEvents at its defaults rather than
                // half filled. An empty array gives an empty set, and duplicate entries collapse.
                Set<String> events = new HashSet<>();
                for (int i = 0; i < urgentEventsJson.length(); i++) {
                    events.add(urgentEventsJson.getString(i));
                }
                urgentEvents = events;
            }
            JSONObject retryJson = config.optJSONObject("customRetryForStatusCodes");
            if (retryJson != null) {
                Map<Integer, Boolean> retry = new HashMap<>();
                Iterator<String> keys = retryJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys must be decimal integers: {"503": true} maps 503 to true, while a key
                    // like "5xx" makes parseInt throw. The exception is logged and
                    // customRetryForStatusCodes stays null, because the map is assigned only after
                    // the loop.
                    retry.put(Integer.parseInt(key), retryJson.getBoolean(key));
                }
                customRetryForStatusCodes = retry;
            }
        } catch (Exception e) {
            String TAG = EmitterConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in EmitterConfiguration :: " + e.getLocalizedMessage());
        }
    }

    @Nullable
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
        this.bufferOption = bufferOption;
    }

    @Override
    public int getEmitRange() {
        return emitRange;
    }

    @Override
    public void setEmitRange(int emitRange) {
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
        this.requestCallback = requestCallback;
    }

    @Nullable
    @Override
    public Map<Integer, Boolean> getCustomRetryForStatusCodes() {
        return customRetryForStatusCodes;
    }

    @Override
    public void setCustomRetryForStatusCodes(@Nullable Map<Integer, Boolean> customRetryForStatusCodes) {
        this.customRetryForStatusCodes = customRetryForStatusCodes;
    }

    @Override
    public boolean isServerAnonymisation() {
        return serverAnonymisation;
    }

    @Override
    public void setServerAnonymisation(boolean serverAnonymisation) {
        this.serverAnonymisation = serverAnonymisation;
    }

    @Override
    public int getBatchingInterval() {
        return batchingInterval;
    }

    @Override
    public void setBatchingInterval(int batchingInterval) {
        this.batchingInterval = batchingInterval;
    }

    @Override
    public void setBatchingEnabled(boolean batchingEnabled) {
        this.batchingEnabled = batchingEnabled;
    }

    @Override
    public boolean getBatchingEnabled() {
        return batchingEnabled;
    }

    @Override
    public Set<String> getUrgentEvents() {
        // Returns the stored set itself, so changes made through it change this configuration.
        return urgentEvents;
    }

    /**
     * @param urgentEvents the event types sent at once; null restores the required defaults.
     */
    @Override
    public void setUrgentEvents(Set<String> urgentEvents) {
        this.urgentEvents = urgentEvents != null ? urgentEvents : Util.getRequiredUrgentEvents();
    }

    @NonNull
    @Override
    public Configuration copy() {
        EmitterConfiguration copy = new EmitterConfiguration();
        // Fields are assigned directly rather than through the setters, so no setter logic runs on
        // the copy.
        copy.bufferOption = bufferOption;
        copy.emitRange = emitRange;
        copy.threadPoolSize = threadPoolSize;
        copy.byteLimitGet = byteLimitGet;
        copy.byteLimitPost = byteLimitPost;
        // The event store and request callback are shared with the copy, not duplicated.
        copy.eventStore = eventStore;
        copy.requestCallback = requestCallback;
        // The retry map is duplicated so that later puts on either instance do not reach the
        // other; a null map stays null.
        copy.customRetryForStatusCodes = customRetryForStatusCodes != null
                ? new HashMap<>(customRetryForStatusCodes) : null;
        copy.serverAnonymisation = serverAnonymisation;
        copy.batchingInterval = batchingInterval;
        copy.batchingEnabled = batchingEnabled;
        // A new set detached from this one. urgentEvents is never null here, so no null check is
        // needed.
        copy.urgentEvents = new HashSet<>(urgentEvents);
        return copy;
    }
}
