package com.conviva.apptracker.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.event.Event;
import com.conviva.apptracker.event.NetworkData;
import com.conviva.apptracker.internal.tracker.TrackerConfigurationInterface;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This public interface is used for all the tracking related operations.
 * You can track custom events from here.
 */
public interface TrackerController extends TrackerConfigurationInterface {

    /**
     * Returns the SDK version.
     *
     * @return the version string
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    String getVersion();
    /**
     * Checks if tracking is active.
     *
     * @return {@code true} if tracking is active, {@code false} if tracking is paused.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    boolean isTracking();
    /**
     * Returns the tracker namespace.
     *
     * @return the namespace of the tracker.
     */
    @NonNull
    String getNamespace();
    /**
     * Returns the controller for managing tracker network settings.
     *
     * When network settings are used inside this controller, they affect
     * the TRACKER ONLY, not other processes in the host application.
     *
     * @return an instance of `NetworkController`, or `null` if not available.
     */
    @Nullable
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    NetworkController getNetwork();
    /**
     * Returns the controller for managing the session attributes.
     *
     * @return an instance of `SessionController`, or `null` if not available.
     */
    @Nullable
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    SessionController getSession();
    /**
     * Returns the controller for managing the emitter attributes.
     *
     * @return an instance of `EmitterController`
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    EmitterController getEmitter();
    /**
     * Returns the controller for managing subject attributes.
     *
     * @return an instance of `SubjectController`
     */
    @NonNull
    SubjectController getSubject();
    /**
     * Returns the controller for managing GDPR attributes.
     *
     * @return an instance of `GdprController`
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    GdprController getGdpr();
    /**
     * Returns the controller for managing which global context entities are active.
     *
     * @return an instance of `GlobalContextsController`
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    GlobalContextsController getGlobalContexts();
    /**
     * Manually track an event.
     *
     * @param event an event to send
     */
    void track(@NonNull Event event);
    /**
     * Track a custom event with a string label and a string value.
     *
     * @param label The event label, acting as the name of the event.
     * @param value The associated event value.
     */
    void trackCustomEvent(@NonNull String label, @NonNull String value);
    /**
     * Track a custom event with a JSON payload.
     *
     * @param label The event label, acting as the name of the event.
     * @param value JSONObject associated with the event
     */
    void trackCustomEvent(@NonNull String label, @NonNull JSONObject value);
    /**
     * Manually track a {@link NetworkData} event.
     *
     * @param networkData to track
     */
    void trackNetworkEvent(@NonNull NetworkData networkData);
    /**
     * Returns the traceparent identifier for a given HTTP URL string.
     *
     * @param urlString a string representing the HTTP URL.
     *
     * @return a string representing a generated traceparent ID.
     */
    String getTraceparentIdFor(@NonNull String urlString);
    /**
     * Adds custom tags to the Conviva Tracker configuration.
     *
     * @param tags A map containing custom tags keyed by {@code String}.
     */
    void setCustomTags(@NonNull Map<String, Object> tags);
    /**
     * Removes one or more custom tags from the tracker configuration.
     *
     * @param keys A set containing the keys of the custom tags to be removed.
     */
    void clearCustomTags(@NonNull Set<String> keys);
    /**
     * Removes all custom tags from the tracker configuration.
     */
    void clearAllCustomTags();
    /**
     * Pauses tracking for the associated Tracker instance.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void pause();
    /**
     * Resumes tracking for the associated Tracker instance.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void resume();
    /**
     * Sets the timestamp indicating when the content has appeared on the screen.
     *
     * @param timestamp timestamp when the content has appeared
     */
    void setContentAppearedTimestamp(long timestamp);
}
