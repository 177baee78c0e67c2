/*
 * Turns events into emitter payloads for one namespace and connects the SDK's automatic event
 * sources to it. track() filters on the calling thread and then queues processEvent on the single
 * thread executor, which builds the fields in buildPayload, gathers the contexts in buildContexts
 * and adds the payload to the emitter. The notification observers, the video sensor receiver and
 * the static broadcast and navigation callbacks all end in track() or trackCustomEvent(). The
 * static ACTIVE_TRACKERS list, changed only under GLOBAL_LOCK, decides when the process-wide parts
 * start (first tracker built) and stop (last tracker closed), so every tracker that is constructed
 * needs a matching close().
 */
package com.conviva.apptracker.internal.tracker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.BuildConfig;
import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.configuration.ControlledIngestion;
import com.conviva.apptracker.emitter.Util;
import com.conviva.apptracker.entity.CustomTags;
import com.conviva.apptracker.entity.LifecycleEntity;
import com.conviva.apptracker.entity.RemoteConfigEntity;
import com.conviva.apptracker.event.AbstractEvent;
import com.conviva.apptracker.event.AbstractPrimitive;
import com.conviva.apptracker.event.AbstractSelfDescribing;
import com.conviva.apptracker.event.ButtonClick;
import com.conviva.apptracker.event.DiagnosticInfo;
import com.conviva.apptracker.event.Event;
import com.conviva.apptracker.event.SelfDescribing;
import com.conviva.apptracker.event.UnStructured;
import com.conviva.apptracker.event.VideoSensorEvent;
import com.conviva.apptracker.event.VideoSensorReceiver;
import com.conviva.apptracker.globalcontexts.GlobalContext;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.customevent.CustomEventConfigurationUpdate;
import com.conviva.apptracker.internal.emitter.Emitter;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.gdpr.Gdpr;
import com.conviva.apptracker.internal.remoteconfiguration.FetchedConfigurationBundle;
import com.conviva.apptracker.internal.session.ProcessObserver;
import com.conviva.apptracker.internal.session.Session;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.payload.TrackerPayload;
import com.conviva.apptracker.tracker.InspectableEvent;
import com.conviva.apptracker.util.Basis;
import com.conviva.instrumentation.tracker.EventBroadcaster;
import com.conviva.instrumentation.tracker.NavigationInstrumentation;
import com.conviva.instrumentation.tracker.ViewInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Builds the payload of each tracked event (with its contexts and the Conviva fields) and hands it
 * to the emitter. Tracking runs on the single thread executor, so track() returns at once and the
 * events keep their order.
 * <p>
 * A tracker also starts the automatic tracking: it observes the SDK's notifications (lifecycle,
 * ANR, custom, diagnostic and click events), receives the video sensor broadcasts, and, while at
 * least one tracker is alive, keeps the process-wide parts running (process observer, ANR
 * detector, app exit info, network and deep link broadcasts, navigation callbacks and the crash
 * handler). close() undoes all of that.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Tracker {

    private static final String TAG = Tracker.class.getSimpleName();

    /**
     * The broadcast action the video sensor sends its events with.
     */
    public static final String VIDEO_SENSOR_EVENT_ACTION = "com.conviva.apptracker.VIDEO_SENSOR_EVENT";

    /**
     * The custom event label of a deep link (an intent with a data URI) received by an activity.
     */
    public static final String CONVIVA_DEEP_LINK_EVENT = "conviva_deep_link";

    /**
     * The value of the "p" (platform) field.
     */
    private static final String PLATFORM_MOBILE = "mob";

    /**
     * Package-visible character caps applied by CrashHandler.truncate. A 10000-character stack
     * trace keeps only its first 8096 characters.
     */
    static final int MAX_CRASH_STACK_TRACE_LENGTH = 8096;
    static final int MAX_CRASH_MESSAGE_LENGTH = 2048;

    // --- Process-wide state shared by the live trackers

    private static final Object GLOBAL_LOCK = new Object();
    /**
     * The trackers that are alive, in order of creation. The process-wide hooks dispatch to them.
     */
    private static final List<Tracker> ACTIVE_TRACKERS = new CopyOnWriteArrayList<>();
    /**
     * Written only from installCrashHandler and uninstallCrashHandler, which run only inside
     * GLOBAL_LOCK blocks. This is the handler the crash handler hands on to, and the one restored
     * when the crash handler is removed.
     */
    @Nullable
    private static Thread.UncaughtExceptionHandler previousExceptionHandler;
    /**
     * The handler this class installed most recently. installCrashHandler compares it with the
     * current default to avoid wrapping one of its own handlers.
     */
    @Nullable
    private static CrashHandler crashHandler;
    /**
     * The application context the process-wide parts run for, while any tracker is alive.
     */
    @Nullable
    private static Context processWideContext;

    // --- Tracker state

    @NonNull
    private final Context context;
    @NonNull
    private final String namespace;
    @NonNull
    private final String customerKey;
    /**
     * Volatile because setAppId may run on any thread, while buildPayload reads the id later on
     * the executor thread.
     */
    @NonNull
    private volatile String appId;
    @NonNull
    private final Emitter emitter;
    @NonNull
    private final Subject subject;
    @Nullable
    private final Session session;
    @NonNull
    private final ServiceProviderInterface serviceProvider;

    /**
     * Starts true. track() checks it on the calling thread, so an event tracked before a pause is
     * still sent even if the executor processes it after the pause.
     */
    private final AtomicBoolean dataCollection = new AtomicBoolean(true);
    /**
     * Set once by close(). Both track() and processEvent read it, so events that were queued but
     * not yet processed when close() ran are dropped as well.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Set to true each time processEvent adds a payload to the emitter. Only callers of
     * updateIsEventSentInCurrentRefreshInterval(false) set it back.
     */
    private final AtomicBoolean isEventSentInCurrentRefreshInterval = new AtomicBoolean(false);

    /**
     * setGdprContext replaces the object as a whole. The flag is kept separate so that
     * disableGdprContext keeps the values and enableGdprContext can turn them back on.
     */
    @Nullable
    private volatile Gdpr gdpr;
    private volatile boolean gdprEnabled;

    /**
     * A LinkedHashMap keyed by tag, so the generators run, and their contexts are added, in the
     * order they were added. Iterating the map must hold its lock.
     */
    @NonNull
    private final Map<String, GlobalContext> globalContextGenerators = Collections.synchronizedMap(new LinkedHashMap<String, GlobalContext>());

    /**
     * Null until updateLatestConfigApplied succeeds. While it is null, events carry no
     * RemoteConfigEntity.
     */
    @Nullable
    private volatile RemoteConfigState remoteConfigState;

    // --- Automatic tracking

    private final AtomicInteger lifecycleTransitionIndex = new AtomicInteger(0);
    /**
     * Counted separately for each direction, while lifecycleTransitionIndex counts both.
     * Foreground, background, foreground gives transition indexes 1, 2, 3, foreground indexes 1
     * and 2, and background index 1.
     */
    private final AtomicInteger foregroundIndex = new AtomicInteger(0);
    private final AtomicInteger backgroundIndex = new AtomicInteger(0);
    /**
     * Non-null only after a registration that succeeded, so close() never unregisters a receiver
     * that was never registered.
     */
    @Nullable
    private VideoSensorReceiver videoSensorReceiver;

    /**
     * Notifications without a Boolean "isForeground" value are ignored.
     */
    private final NotificationCenter.FunctionalObserver lifecycleObserver = new NotificationCenter.FunctionalObserver() {
        @Override
        public void apply(@NonNull Map<String, Object> data) {
            Object isForeground = data.get("isForeground");
            if (isForeground instanceof Boolean) {
                onLifecycleChange((Boolean) isForeground);
            }
        }
    };

    /**
     * ANR and diagnostic info events: tracked as they are.
     */
    private final NotificationCenter.FunctionalObserver eventObserver = new NotificationCenter.FunctionalObserver() {
        @Override
        public void apply(@NonNull Map<String, Object> data) {
            // Notification data without an Event under "event" is ignored.
            Object event = data.get("event");
            if (event instanceof Event) {
                track((Event) event);
            }
        }
    };

    /**
     * Custom events posted by the SDK's parts (app exit info, crash files, view clicks): tracked
     * unless their label is on the custom event blocklist.
     */
    private final NotificationCenter.FunctionalObserver customEventObserver = new NotificationCenter.FunctionalObserver() {
        @Override
        public void apply(@NonNull Map<String, Object> data) {
            // Only UnStructured events are checked against the blocklist. The check passes false,
            // so these events are dropped for a blocked label but not because custom event
            // tracking is switched off. Any other Event type is tracked without a check.
            Object event = data.get("event");
            if (event instanceof UnStructured) {
                if (isCustomEventBlocked(((UnStructured) event).eventName, false)) {
                    return;
                }
            }
            if (event instanceof Event) {
                track((Event) event);
            }
        }
    };

    // --- Constructor

    /**
     * @param serviceProvider the provider that owns this tracker (for the configuration updates)
     * @param context         the application context
     * @param namespace       the tracker namespace, sent as "tna"
     * @param customerKey     the customer key, sent as "ck"
     * @param appId           the app id, sent as "aid"
     * @param emitter         the emitter the payloads go to
     * @param subject         the subject whose pairs go with every event
     * @param session         the session whose context goes with every event, or null for none
     */
    public Tracker(@NonNull ServiceProviderInterface serviceProvider,
                   @NonNull Context context,
                   @NonNull String namespace,
                   @NonNull String customerKey,
                   @NonNull String appId,
                   @NonNull Emitter emitter,
                   @NonNull Subject subject,
                   @Nullable Session session) {
        // Every final field is assigned before startAutomaticTracking publishes this object to
        // observers, the receiver and ACTIVE_TRACKERS, which may call track() at once.
        this.serviceProvider = serviceProvider;
        this.context = context;
        this.namespace = namespace;
        this.customerKey = customerKey;
        this.appId = appId;
        this.emitter = emitter;
        this.subject = subject;
        this.session = session;

        startAutomaticTracking();
        Logger.d(TAG, "Tracker created with namespace = " + namespace);
    }

    // --- Getters and setters

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getNamespace() {
        return namespace;
    }

    @NonNull
    public String getCustomerKey() {
        return customerKey;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    /**
     * A null argument is ignored, so the previous app id stays in place.
     */
    public void setAppId(@NonNull String appId) {
        if (appId != null) {
            this.appId = appId;
        }
    }

    @NonNull
    public Emitter getEmitter() {
        return emitter;
    }

    @NonNull
    public Subject getSubject() {
        return subject;
    }

    @Nullable
    public Session getSession() {
        return session;
    }

    // --- Data collection

    /**
     * Stops tracking: events tracked until resumeEventTracking() are dropped.
     */
    public void pauseEventTracking() {
        dataCollection.set(false);
    }

    public void resumeEventTracking() {
        dataCollection.set(true);
    }

    /**
     * @return true while the tracker is not paused.
     */
    public boolean getDataCollection() {
        return dataCollection.get();
    }

    /**
     * Reports only whether an event reached the emitter since the flag was last cleared, not
     * whether it was delivered.
     */
    public boolean getIsEventSentInCurrentRefreshInterval() {
        return isEventSentInCurrentRefreshInterval.get();
    }

    public void updateIsEventSentInCurrentRefreshInterval(boolean isEventSent) {
        isEventSentInCurrentRefreshInterval.set(isEventSent);
    }

    // --- GDPR

    public void setGdprContext(@NonNull Basis basisForProcessing,
                               @Nullable String documentId,
                               @Nullable String documentVersion,
                               @Nullable String documentDescription) {
        // Setting a context also enables it, so it is sent from the next processed event on.
        gdpr = new Gdpr(basisForProcessing, documentId, documentVersion, documentDescription);
        gdprEnabled = true;
    }

    /**
     * @return true if a GDPR context is set, and so is now sent with every event.
     */
    public boolean enableGdprContext() {
        // Returns false and changes nothing when setGdprContext has never been called.
        if (gdpr == null) {
            return false;
        }
        gdprEnabled = true;
        return true;
    }

    public void disableGdprContext() {
        gdprEnabled = false;
    }

    @Nullable
    public Gdpr getGdprContext() {
        return gdpr;
    }

    public boolean isGdprEnabled() {
        // Both parts are required: enabled with no context gives false, and a context that was set
        // but later disabled also gives false.
        return gdprEnabled && gdpr != null;
    }

    // --- Global contexts

    @NonNull
    public Set<String> getGlobalContextTags() {
        // Iterating a synchronizedMap view must hold the map's lock. The caller receives a copy
        // that later adds and removes do not change.
        synchronized (globalContextGenerators) {
            return new HashSet<>(globalContextGenerators.keySet());
        }
    }

    /**
     * @return false when a global context with this tag exists already.
     */
    public boolean addGlobalContext(@NonNull GlobalContext generator, @NonNull String tag) {
        // The check and the put happen under one lock, so when two callers add the same tag at
        // once only the first succeeds and the first generator is kept.
        synchronized (globalContextGenerators) {
            if (globalContextGenerators.containsKey(tag)) {
                return false;
            }
            globalContextGenerators.put(tag, generator);
            return true;
        }
    }

    @Nullable
    public GlobalContext removeGlobalContext(@NonNull String tag) {
        // Returns the removed generator, or null when no generator has the tag.
        return globalContextGenerators.remove(tag);
    }

    // --- Remote configuration

    /**
     * Keeps the state of the configuration just applied (its events carry it as a
     * RemoteConfigEntity, diagnostic events as their remote config fields) and enables or
     * disables tracking as the controlled ingestion samples this device.
     *
     * @param fetchedConfigurationBundle the applied bundle, or null when none was applied
     * @param appliedFrom                "cac", "rem" or "def"
     */
    public void updateLatestConfigApplied(@Nullable FetchedConfigurationBundle fetchedConfigurationBundle,
                                          @NonNull String appliedFrom) {
        // Any exception is logged and swallowed. If sampling throws, the tracking flag and the
        // previous state are kept. If building the state throws, the new tracking flag is already
        // set but the previous state stays.
        try {
            ControlledIngestion controlledIngestion = ConvivaAppAnalytics.getControlledIngestion();
            // The sampling decision is made and applied first: the state built below reads its
            // outcome (the sampling number and decision, and whether tracking is enabled).
            boolean isDeviceEnabled = controlledIngestion.isDeviceEnabledForSampling(context);
            ConvivaAppAnalytics.setIsTrackingEnabled(isDeviceEnabled);
            // The same state object is given to this tracker's events and to the diagnostic event
            // limiter, so both report the same applied configuration.
            RemoteConfigState state = new RemoteConfigState(fetchedConfigurationBundle, appliedFrom, controlledIngestion);
            remoteConfigState = state;
            DiagnosticInfo.EventLimiter.getInstance().setRemoteConfigState(state);
            Logger.d(TAG, "Latest config applied from " + appliedFrom + ", tracking enabled = " + isDeviceEnabled);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in updateLatestConfigApplied :: " + e.getLocalizedMessage(), e);
        }
    }

    // --- Tracking

    /**
     * Tracks an event. It returns at once: the payload is built and handed to the emitter on the
     * single thread executor, in the order of the calls. Events are dropped while the tracker is
     * paused or closed, or while tracking is disabled.
     *
     * @param event the event to track
     */
    public void track(@NonNull final Event event) {
        // The filters below run on the calling thread in this order, so a dropped event never
        // reaches the executor and gets no id.
        if (event == null) {
            return;
        }
        if (isClosed.get()) {
            Logger.d(TAG, "Event dropped: the tracker is closed");
            return;
        }
        if (!dataCollection.get()) {
            Logger.d(TAG, "Event dropped: tracking is paused");
            return;
        }
        // The global switch that updateLatestConfigApplied sets from the sampling decision. While
        // it is off, every tracker drops every event, automatic ones included.
        if (!ConvivaAppAnalytics.isTrackingEnabled()) {
            Logger.d(TAG, "Event dropped: tracking is disabled");
            return;
        }
        // The id and time are taken at call time, not when the executor runs, so "dtm" reflects
        // when track() was called even if the queue is long.
        final UUID eventId = UUID.randomUUID();
        final long timestamp = System.currentTimeMillis();
        // One shared single thread executor runs these tasks one after another, so payloads reach
        // the emitter in the order track() was called.
        Executor.executeSingleThreadExecutor("Tracker.track", () -> processEvent(event, eventId, timestamp));
    }

    /**
     * Tracks a custom event, unless custom event tracking is disabled or the label is on the
     * custom event blocklist.
     *
     * @param label the event label (its name)
     * @param value the event value: a String or a JSONObject
     */
    public void trackCustomEvent(@Nullable String label, @Nullable Object value) {
        // Null, empty and whitespace-only labels such as "  " are rejected before the blocklist is
        // consulted.
        if (label == null || label.trim().isEmpty()) {
            Logger.e(TAG, "trackCustomEvent :: the label is empty: event dropped");
            return;
        }
        // Passing true means this public path also drops events while custom event tracking is
        // switched off, which the observer and deep link paths do not.
        if (isCustomEventBlocked(label, true)) {
            return;
        }
        // A null value becomes the JSON text {}. A JSONObject is serialized with toString, and a
        // String is passed through unchanged.
        String jsonValue = value == null ? new JSONObject().toString() : value.toString();
        track(new UnStructured(label, jsonValue));
    }

    /**
     * Tracks an event of the video sensor: the custom event types go out as custom events, every
     * other one as a VideoSensorEvent.
     *
     * @param eventName the event name
     * @param eventMap  the event fields
     */
    public void trackVideoSensorEvent(@Nullable String eventName, @Nullable HashMap<String, Object> eventMap) {
        if (eventName == null || eventMap == null) {
            return;
        }
        try {
            // The custom video event names go through trackCustomEvent with the label and value
            // built from the map, so the blocklist and the custom tracking switch apply to them.
            // All other names are tracked directly.
            if (VideoSensorEvent.isCustomVideoEvent(eventName)) {
                Pair<String, JSONObject> customEvent = VideoSensorEvent.prepareCustomEventPayload(eventName, eventMap);
                trackCustomEvent(customEvent.first, customEvent.second);
            } else {
                track(new VideoSensorEvent(eventName, eventMap));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in trackVideoSensorEvent :: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * @param label                  the custom event label
     * @param checkTrackingEnabled   whether custom event tracking being disabled blocks it too
     * @return true when the event must be dropped
     */
    private boolean isCustomEventBlocked(@Nullable String label, boolean checkTrackingEnabled) {
        // With no configuration update available nothing is blocked, including the blocklist
        // check.
        CustomEventConfigurationUpdate update = serviceProvider.getCustomEventConfigurationUpdate();
        if (update == null) {
            return false;
        }
        if (checkTrackingEnabled && !update.isCustomEventTrackingEnabled()) {
            Logger.d(TAG, "Custom event dropped: custom event tracking is disabled :: " + label);
            return true;
        }
        // The blocklist is an exact, case-sensitive set lookup on the label. A null label or a
        // null list never blocks.
        Set<String> blocklist = serviceProvider.getCustomEventController().getCustomEventBlockList();
        if (label != null && blocklist != null && blocklist.contains(label)) {
            Logger.d(TAG, "Custom event dropped: blocked label :: " + label);
            return true;
        }
        return false;
    }

    private void processEvent(@NonNull Event event, @NonNull UUID eventId, long timestamp) {
        // Checked again on the executor thread, because close() may have run after track() queued
        // this event.
        if (isClosed.get()) {
            return;
        }
        // endProcessing sits in the finally block, so it runs after every beginProcessing: on
        // success, on a null payload and when an exception is thrown.
        event.beginProcessing(this);
        try {
            TrackerPayload payload = buildPayload(event, eventId, timestamp);
            if (payload == null) {
                return;
            }
            // Whether the event is urgent depends on the emitter's urgent event list, and the
            // emitter receives it as a flag with the payload.
            boolean isUrgent = Util.isUrgentEvent(event, emitter.getUrgentEvents());
            emitter.add(payload, isUrgent);
            // Only reached when the emitter accepted the payload without throwing.
            updateIsEventSentInCurrentRefreshInterval(true);
            Logger.v(TAG, "Event added to the emitter :: " + eventId + (isUrgent ? " (urgent)" : ""));
        } catch (Exception e) {
            // Not sent as a diagnostic event: a failing diagnostic event would fail again here.
            Logger.e(TAG, "Exception in processing the event :: " + e.getLocalizedMessage(), e);
        } finally {
            event.endProcessing(this);
        }
    }

    @Nullable
    private TrackerPayload buildPayload(@NonNull Event event, @NonNull UUID eventId, long timestamp) {
        final String schema;
        final String name;
        // Self-describing types are checked first. A type that is neither self-describing nor
        // primitive yields null, and processEvent then returns without touching the emitter.
        if (event instanceof AbstractSelfDescribing) {
            schema = ((AbstractSelfDescribing) event).getSchema();
            name = null;
        } else if (event instanceof AbstractPrimitive) {
            schema = null;
            name = ((AbstractPrimitive) event).getName();
        } else {
            Logger.e(TAG, "Event dropped: neither self-describing nor primitive :: " + event.getClass().getName());
            return null;
        }
        Map<String, Object> data = event.getDataPayload();
        // A null data payload becomes an empty map, so both branches and the global contexts
        // always get a non-null map.
        if (data == null) {
            data = new HashMap<>();
        }

        TrackerPayload payload = new TrackerPayload();
        // Each event gets a new random UUID as "eid" and the call time from track() as "dtm".
        payload.add("eid", eventId.toString());
        payload.add("dtm", timestamp);
        payload.add("ttm", event.getTrueTimestamp());
        payload.add("tv", BuildConfig.TRACKER_LABEL);
        payload.add("tna", namespace);
        payload.add("aid", appId);
        payload.add("p", PLATFORM_MOBILE);
        // The subject is read while each payload is built, so a user id set after track() but
        // before processing is already in that event.
        Map<String, String> standardPairs = subject.getStandardPairs();
        if (standardPairs != null) {
            for (Map.Entry<String, String> pair : standardPairs.entrySet()) {
                payload.add(pair.getKey(), pair.getValue());
            }
        }

        // A self-describing event with schema S and data D is sent with "e" set to
        // EVENT_UNSTRUCTURED and "ue_pr" set to SCHEMA_UNSTRUCT_EVENT wrapping {schema S, data D}.
        // A primitive event instead uses its name as "e" and has D's entries added at the top
        // level of the payload.
        if (schema != null) {
            payload.add("e", TrackerConstants.EVENT_UNSTRUCTURED);
            SelfDescribingJson eventJson = new SelfDescribingJson(schema, data);
            SelfDescribingJson unstructured = new SelfDescribingJson(TrackerConstants.SCHEMA_UNSTRUCT_EVENT, eventJson);
            payload.add("ue_pr", unstructured.toString());
        } else {
            payload.add("e", name);
            payload.addMap(data);
        }

        // Conviva fields
        payload.add("ck", customerKey);
        // These values come from the static analytics state shared by all trackers, not from this
        // tracker's own fields.
        payload.add("clid", ConvivaAppAnalytics.getClientId(context));
        payload.add("iid", ConvivaAppAnalytics.getInstanceId());
        payload.add("idx", ConvivaAppAnalytics.getAppAnalyticsEventIndexClidBased());

        List<SelfDescribingJson> contexts = buildContexts(event, schema, name, data, eventId, timestamp);
        // The "co" field is omitted entirely when no source produced a context.
        if (!contexts.isEmpty()) {
            SelfDescribingJson contextsJson = new SelfDescribingJson(TrackerConstants.SCHEMA_CONTEXTS, contexts);
            payload.add("co", contextsJson.toString());
        }
        return payload;
    }

    @NonNull
    private List<SelfDescribingJson> buildContexts(@NonNull Event event,
                                                   @Nullable String schema,
                                                   @Nullable String name,
                                                   @NonNull Map<String, Object> data,
                                                   @NonNull UUID eventId,
                                                   long timestamp) {
        // Contexts are collected in a fixed order: the event's own, then the session, GDPR, global
        // contexts, custom tags and remote config. Null entries are skipped.
        List<SelfDescribingJson> contexts = new ArrayList<>();
        List<SelfDescribingJson> eventContexts = event.getContexts();
        if (eventContexts != null) {
            for (SelfDescribingJson context : eventContexts) {
                if (context != null) {
                    contexts.add(context);
                }
            }
        }

        // A failing source is logged and skipped, so the event is still sent with the contexts
        // from the other sources. The same holds for global contexts, custom tags and remote
        // config.
        if (session != null) {
            try {
                contexts.add(session.getSessionContext(eventId.toString(), timestamp));
            } catch (Exception e) {
                Logger.e(TAG, "Exception in adding the session context :: " + e.getLocalizedMessage());
            }
        }

        // The field is read once into a local variable, so a setGdprContext on another thread
        // cannot swap the context between the check and its use.
        Gdpr currentGdpr = gdpr;
        if (gdprEnabled && currentGdpr != null) {
            contexts.add(currentGdpr.getContext());
        }

        List<GlobalContext> generators;
        // The generators are copied under the lock and run outside it, so a slow generator does
        // not block addGlobalContext, and changes made meanwhile cannot break the loop.
        synchronized (globalContextGenerators) {
            generators = new ArrayList<>(globalContextGenerators.values());
        }
        if (!generators.isEmpty()) {
            // One wrapper object is shared by all generators. It holds a read-only copy of the
            // data, so no generator can change what the others see.
            InspectableEvent inspectableEvent = new TrackerEvent(schema, name, data);
            for (GlobalContext generator : generators) {
                try {
                    List<SelfDescribingJson> generated = generator.generateContexts(inspectableEvent);
                    if (generated != null) {
                        for (SelfDescribingJson context : generated) {
                            if (context != null) {
                                contexts.add(context);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception in generating a global context :: " + e.getLocalizedMessage());
                }
            }
        }

        try {
            // Custom tags are looked up by this tracker's namespace. The map is copied while
            // holding its own monitor, so the CustomTags entity keeps a snapshot that later tag
            // changes do not alter.
            Map<String, Object> customTags = ConvivaAppAnalytics.getAppAnalyticsCustomTags(namespace);
            if (customTags != null && !customTags.isEmpty()) {
                Map<String, Object> tagsCopy;
                synchronized (customTags) {
                    tagsCopy = new HashMap<>(customTags);
                }
                contexts.add(new CustomTags(tagsCopy));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in adding the custom tags :: " + e.getLocalizedMessage());
        }

        // Read once into a local variable, for the same reason as gdpr above.
        RemoteConfigState state = remoteConfigState;
        if (state != null) {
            try {
                contexts.add(new RemoteConfigEntity(state));
            } catch (Exception e) {
                Logger.e(TAG, "Exception in adding the remote config entity :: " + e.getLocalizedMessage());
            }
        }
        return contexts;
    }

    /**
     * What the global contexts see of an event.
     */
    private static class TrackerEvent implements InspectableEvent {
        @Nullable
        private final String schema;
        @Nullable
        private final String name;
        @NonNull
        private final Map<String, Object> payload;

        TrackerEvent(@Nullable String schema, @Nullable String name, @NonNull Map<String, Object> payload) {
            this.schema = schema;
            this.name = name;
            // The map is copied and then wrapped as read-only, so callers of getPayload can
            // neither change it nor see later changes to the source map.
            this.payload = Collections.unmodifiableMap(new HashMap<>(payload));
        }

        @Nullable
        @Override
        public String getSchema() {
            return schema;
        }

        @Nullable
        @Override
        public String getName() {
            return name;
        }

        @NonNull
        @Override
        public Map<String, Object> getPayload() {
            return payload;
        }
    }

    // --- Lifecycle

    private void onLifecycleChange(final boolean isForeground) {
        // The session changes on the executor, so the events tracked before this change keep the
        // timeout they were tracked under.
        Executor.executeSingleThreadExecutor("Tracker.lifecycle", () -> {
            // The session is queued on the executor before track() queues the lifecycle event, so
            // the lifecycle event is processed under the new foreground or background state.
            if (session != null) {
                session.setBackground(!isForeground);
            }
        });
        // The counters advance even when track() later drops the event, for example while paused,
        // so the indexes count transitions rather than sent events.
        int index = lifecycleTransitionIndex.incrementAndGet();
        Map<String, Object> data = new HashMap<>();
        final String schema;
        // A foreground change uses the "cv/afg/1-0-0" schema with foregroundIndex, and a
        // background change uses "cv/abg/1-0-0" with backgroundIndex.
        if (isForeground) {
            schema = "cv/afg/1-0-0";
            data.put("foregroundIndex", foregroundIndex.incrementAndGet());
        } else {
            schema = "cv/abg/1-0-0";
            data.put("backgroundIndex", backgroundIndex.incrementAndGet());
        }
        AbstractEvent event = new SelfDescribing(schema, data);
        List<SelfDescribingJson> contexts = new ArrayList<>();
        // The entity carries the transition index shared by both directions, while the event data
        // carries the index for its own direction.
        contexts.add(new LifecycleEntity(isForeground).index(index));
        event.contexts(contexts);
        track(event);
    }

    // --- Automatic tracking

    private void startAutomaticTracking() {
        // Every tracker registers its own observers, so each live tracker tracks each notified
        // event once.
        try {
            NotificationCenter.addObserver(TrackerConstants.CONVIVA_LIFE_CYCLE_TRACKING, lifecycleObserver);
            NotificationCenter.addObserver(TrackerConstants.CONVIVA_ANR_REPORTING, eventObserver);
            NotificationCenter.addObserver(TrackerConstants.CONVIVA_DIAGNOSTIC_INFO_EVENT, eventObserver);
            NotificationCenter.addObserver(TrackerConstants.CONVIVA_CUSTOM_EVENT, customEventObserver);
            NotificationCenter.addObserver(TrackerConstants.CONVIVA_VIEW_CLICK, customEventObserver);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in adding the observers :: " + e.getLocalizedMessage());
        }
        // The receiver is registered on this tracker's own context, and close() unregisters it
        // from that same context.
        registerVideoSensorReceiver();
        // Joining ACTIVE_TRACKERS and starting the process-wide parts happen under one lock with
        // close(), so two trackers built at the same time cannot both start them, and a close
        // cannot stop them halfway through a start.
        synchronized (GLOBAL_LOCK) {
            ACTIVE_TRACKERS.add(this);
            // processWideContext is compared by identity. Using the application context lets
            // trackers built from different activities of one app share the running process-wide
            // parts.
            Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (processWideContext == null) {
                // processWideContext is assigned only after starting, and it is non-null exactly
                // while the parts run for that context.
                startProcessWideTracking(applicationContext);
                processWideContext = applicationContext;
            } else if (processWideContext != applicationContext) {
                // Another application object than the one the parts run for (it happens only when
                // the app is recreated in the same process, as tests do): they move to this one.
                stopProcessWideTracking(processWideContext);
                startProcessWideTracking(applicationContext);
                processWideContext = applicationContext;
            }
        }
    }

    private void registerVideoSensorReceiver() {
        try {
            // The receiver holds this tracker and forwards the broadcast events to it.
            VideoSensorReceiver receiver = new VideoSensorReceiver(this);
            IntentFilter filter = new IntentFilter(VIDEO_SENSOR_EVENT_ACTION);
            // The video sensor runs in the app's own process, so the receiver is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // Assigned only after registerReceiver returns, so a failed registration leaves the
            // field null.
            videoSensorReceiver = receiver;
        } catch (Exception e) {
            Logger.e(TAG, "Exception in registering the video sensor receiver :: " + e.getLocalizedMessage());
        }
    }

    private void unregisterVideoSensorReceiver() {
        // The field is cleared before unregistering, so a second call finds null and does nothing.
        VideoSensorReceiver receiver = videoSensorReceiver;
        videoSensorReceiver = null;
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.e(TAG, "Exception in unregistering the video sensor receiver :: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Started with the first live tracker: the parts that exist once per process.
     */
    private static void startProcessWideTracking(@NonNull Context context) {
        // Each part starts in its own try block, so one that fails is logged and the rest still
        // start.
        try {
            ProcessObserver.register(context);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in ProcessObserver.register :: " + e.getLocalizedMessage());
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ANRDetector.register(activityManager);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in ANRDetector.register :: " + e.getLocalizedMessage());
        }
        try {
            // Registration is followed at once by logAppExitInfoDetails on the returned handler.
            AppExitInfoHandler.register(context).logAppExitInfoDetails();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in AppExitInfoHandler.register :: " + e.getLocalizedMessage());
        }
        try {
            EventBroadcaster.INSTANCE.register(context, BROADCAST_CALLBACK);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in EventBroadcaster.register :: " + e.getLocalizedMessage());
        }
        try {
            NavigationInstrumentation.setNavigationCallbacks(NAVIGATION_CALLBACKS);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in setNavigationCallbacks :: " + e.getLocalizedMessage());
        }
        // Installed last, after the other parts have been set up.
        installCrashHandler(context);
    }

    /**
     * Stopped with the last live tracker.
     */
    private static void stopProcessWideTracking(@NonNull Context context) {
        // Stops the parts in the same order startProcessWideTracking began them, each guarded on
        // its own.
        try {
            ProcessObserver.deRegister(context);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in ProcessObserver.deRegister :: " + e.getLocalizedMessage());
        }
        try {
            ANRDetector.deRegister();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in ANRDetector.deRegister :: " + e.getLocalizedMessage());
        }
        try {
            AppExitInfoHandler.deRegister(context);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in AppExitInfoHandler.deRegister :: " + e.getLocalizedMessage());
        }
        try {
            EventBroadcaster.INSTANCE.unRegister();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in EventBroadcaster.unRegister :: " + e.getLocalizedMessage());
        }
        // The navigation callbacks stay set: with no live tracker they dispatch to nobody.
        uninstallCrashHandler();
    }

    /**
     * Network events and deep links, for every live tracker.
     */
    private static final EventBroadcaster.Callback BROADCAST_CALLBACK = new EventBroadcaster.Callback() {
        @Override
        public void onEvent(@NonNull String intentAction, @NonNull HashMap<String, Object> data) {
            try {
                // The callback is static and goes to every live tracker. Iterating a
                // CopyOnWriteArrayList works on a snapshot, so trackers added or closed during
                // dispatch do not break the loop, and closed ones drop the events in track().
                if (EventBroadcaster.NETWORK_EVENT.equals(intentAction)) {
                    for (Tracker tracker : ACTIVE_TRACKERS) {
                        tracker.trackNetworkRequest(data);
                    }
                } else if (EventBroadcaster.DEEPLINK_EVENT.equals(intentAction)) {
                    // A deep link is tracked only when the extra is an Intent with a data URI.
                    // Each tracker then applies its own blocklist in trackDeepLink.
                    Object intent = data.get(EventBroadcaster.DEEPLINK_EVENT);
                    if (intent instanceof Intent) {
                        Uri uri = ((Intent) intent).getData();
                        if (uri != null) {
                            for (Tracker tracker : ACTIVE_TRACKERS) {
                                tracker.trackDeepLink(uri.toString());
                            }
                        }
                    }
                } else if (EventBroadcaster.CLICK_EVENT.equals(intentAction)) {
                    // A new ButtonClick is built for each tracker, so no event object is shared
                    // between trackers. A null result from the builder is skipped.
                    for (Tracker tracker : ACTIVE_TRACKERS) {
                        ButtonClick buttonClick = ButtonClick.buildClickEvent(data);
                        if (buttonClick != null) {
                            tracker.track(buttonClick);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception in onEvent of " + intentAction + " :: " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * Compose routes and fragments shown, as custom events for every live tracker.
     */
    private static final NavigationInstrumentation.NavigationCallbacks NAVIGATION_CALLBACKS = new NavigationInstrumentation.NavigationCallbacks() {
        @Override
        public void onDestinationChanged(@NonNull String route) {
            try {
                // One JSONObject is passed to every tracker. This is enough because
                // trackCustomEvent turns it into a string at once.
                JSONObject value = new JSONObject();
                value.put("route", route);
                for (Tracker tracker : ACTIVE_TRACKERS) {
                    tracker.trackCustomEvent(TrackerConstants.CONVIVA_COMPOSE_VIEW, value);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception in onDestinationChanged :: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onUserVisibleHint(@Nullable Object fragment, boolean isVisible) {
            // Only fragments becoming visible are tracked, so hiding a fragment sends nothing.
            if (fragment == null || !isVisible) {
                return;
            }
            try {
                JSONObject value = new JSONObject();
                // The fragment's simple class name is sent, without its package.
                value.put("fragmentName", fragment.getClass().getSimpleName());
                for (Tracker tracker : ACTIVE_TRACKERS) {
                    tracker.trackCustomEvent(TrackerConstants.CONVIVA_FRAGMENT_VIEW, value);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception in onUserVisibleHint :: " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * Tracks a network request seen by the instrumentation (schema cv/nr). The data is sent as it
     * was collected, so fields such as the duration and the query parameters are kept.
     */
    private void trackNetworkRequest(@NonNull Map<String, Object> data) {
        Map<String, Object> eventData = new HashMap<>();
        // Null keys and null values are left out of the copy. If nothing is left, no event is
        // tracked.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                eventData.put(entry.getKey(), entry.getValue());
            }
        }
        if (eventData.isEmpty()) {
            return;
        }
        track(new SelfDescribing(TrackerConstants.SCHEMA_NETWORK_EVENT, eventData));
    }

    private void trackDeepLink(@NonNull String url) {
        // Passing false means deep links are dropped only for a blocklisted label, not because
        // custom event tracking is switched off.
        if (isCustomEventBlocked(CONVIVA_DEEP_LINK_EVENT, false)) {
            return;
        }
        try {
            JSONObject value = new JSONObject();
            value.put("url", url);
            track(new UnStructured(CONVIVA_DEEP_LINK_EVENT, value.toString()));
        } catch (Exception e) {
            Logger.e(TAG, "Exception in trackDeepLink :: " + e.getLocalizedMessage());
        }
    }

    // --- Crash handler

    private static void installCrashHandler(@NonNull Context context) {
        // Runs only under GLOBAL_LOCK, called from startProcessWideTracking.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A handler of ours still installed is replaced (it may hold another context), keeping
        // the handler it hands on to.
        Thread.UncaughtExceptionHandler previous = current;
        // For example, with the system handler H0 as default, the first install makes C1 wrap H0.
        // A reinstall while C1 is still the default makes C2 wrap H0 rather than C1, so a crash
        // writes only one file. If some handler X was set over C1, X is current, and C2 wraps X.
        if (crashHandler != null && current == crashHandler) {
            previous = crashHandler.previous;
        }
        CrashHandler handler = new CrashHandler(context, previous);
        // Kept so that uninstallCrashHandler can put back the handler this one wraps.
        previousExceptionHandler = previous;
        crashHandler = handler;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void uninstallCrashHandler() {
        CrashHandler handler = crashHandler;
        // Nothing to undo when no crash handler was installed.
        if (handler == null) {
            return;
        }
        // The handler is made inactive first, so even a handler left in the chain writes no more
        // crash files and only hands exceptions on.
        handler.setActive(false);
        // Restored only if no other handler was installed on top of this one; otherwise it stays
        // in the chain and just hands the exceptions on.
        if (Thread.getDefaultUncaughtExceptionHandler() == handler) {
            // If the wrapped handler was null, the default becomes null again.
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
            crashHandler = null;
            previousExceptionHandler = null;
        }
    }

    /**
     * Writes a crash file (sent as a conviva_crash_v2 event by AppExitInfoHandler on the next
     * start) and hands the exception on to the previous handler.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        @NonNull
        private final Context context;
        @Nullable
        private final Thread.UncaughtExceptionHandler previous;
        private volatile boolean active = true;

        /**
         * The previous handler is fixed at construction. Later changes to the default do not
         * change where this handler hands exceptions on.
         */
        CrashHandler(@NonNull Context context, @Nullable Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
            // A file is written only while this handler is active and tracking is globally
            // enabled. Catching Throwable keeps a failed write from stopping the hand-on below.
            try {
                if (active && ConvivaAppAnalytics.isTrackingEnabled()) {
                    writeCrashFile(context, thread, throwable);
                }
            } catch (Throwable t) {
                Logger.e(TAG, "Exception in writing the crash file :: " + t.getLocalizedMessage());
            } finally {
                // Runs in the finally block, so the wrapped handler receives every uncaught
                // exception, whether or not the file was written. With no previous handler,
                // nothing further is done here.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        }

        private static void writeCrashFile(@NonNull Context context, @NonNull Thread thread, @NonNull Throwable throwable) throws Exception {
            JSONObject payload = new JSONObject();
            // The stack trace ("st") and the message ("mg") are added only when non-empty. The
            // exception class ("en"), the time ("tts") and the thread name ("thn") are always
            // added.
            String stackTrace = com.conviva.apptracker.internal.utils.Util.stackTraceToString(throwable);
            if (stackTrace != null && !stackTrace.isEmpty()) {
                payload.put("st", truncate(stackTrace, MAX_CRASH_STACK_TRACE_LENGTH));
            }
            String message = throwable.getLocalizedMessage();
            if (message != null && !message.isEmpty()) {
                payload.put("mg", truncate(message, MAX_CRASH_MESSAGE_LENGTH));
            }
            payload.put("en", throwable.getClass().getName());
            payload.put("tts", System.currentTimeMillis());
            payload.put("thn", thread.getName());
            File crashDir = com.conviva.apptracker.internal.utils.Util.getCrashEventsLocalDirectory(context);
            com.conviva.apptracker.internal.utils.Util.writeCrashPayloadFile(crashDir, payload);
        }

        @NonNull
        private static String truncate(@NonNull String value, int maxLength) {
            // Keeps the leading characters. A 3000-character message with maxLength 2048 keeps
            // characters 0 to 2047, and a string at or under the cap is returned as it is.
            return value.length() <= maxLength ? value : value.substring(0, maxLength);
        }
    }

    // --- Close

    /**
     * Stops the tracker: removes its observers and receiver, stops the process-wide parts when it
     * is the last live tracker, and shuts the emitter down. Events tracked afterwards are dropped.
     */
    public void close() {
        // compareAndSet lets exactly one call go on. Later or concurrent calls return at once, so
        // the teardown runs only once.
        if (!isClosed.compareAndSet(false, true)) {
            return;
        }
        // The observers and the receiver are removed first, so no new automatic events reach this
        // tracker while it is torn down.
        try {
            NotificationCenter.removeObserver(lifecycleObserver);
            NotificationCenter.removeObserver(eventObserver);
            NotificationCenter.removeObserver(customEventObserver);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in removing the observers :: " + e.getLocalizedMessage());
        }
        unregisterVideoSensorReceiver();
        // Leaving the list and stopping the process-wide parts happen under the same lock as in
        // startAutomaticTracking. A tracker built right after this block starts the parts again.
        synchronized (GLOBAL_LOCK) {
            ACTIVE_TRACKERS.remove(this);
            // The parts stop only when the last live tracker closes. With other trackers still
            // alive they keep running for processWideContext.
            if (ACTIVE_TRACKERS.isEmpty() && processWideContext != null) {
                stopProcessWideTracking(processWideContext);
                processWideContext = null;
                // The view click and diagnostic settings the removed trackers applied go with them.
                ViewInstrumentation.resetViewTracking();
                DiagnosticInfo.EventLimiter.stop();
            }
        }
        // The emitter shuts down last, after this tracker has left every dispatch path, and any
        // failure is only logged.
        try {
            emitter.shutdown();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in shutting the emitter down :: " + e.getLocalizedMessage());
        }
        Logger.d(TAG, "Tracker closed with namespace = " + namespace);
    }

    public boolean isClosed() {
        // Stays true once close() has run, since nothing resets the flag.
        return isClosed.get();
    }
}
