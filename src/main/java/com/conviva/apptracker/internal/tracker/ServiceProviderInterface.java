/*
 * Declares what a tracker's controllers and the Tracker itself read from their owning provider:
 * the namespace, the live tracker, emitter, subject and controllers, and the current configuration
 * updates. Callers fetch these on each use through the provider instead of keeping their own
 * references.
 */
package com.conviva.apptracker.internal.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.customevent.CustomEventConfigurationUpdate;
import com.conviva.apptracker.internal.customevent.CustomEventControllerImpl;
import com.conviva.apptracker.internal.emitter.Emitter;
import com.conviva.apptracker.internal.traceparent.TraceparentGenerationConfigurationUpdate;

/**
 * What the controllers see of the service provider of their tracker: the live objects and the
 * configuration updates they read from.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface ServiceProviderInterface {

    @NonNull
    String getNamespace();

    // --- Live objects

    @NonNull
    Tracker getTracker();

    @NonNull
    Emitter getEmitter();

    @NonNull
    Subject getSubject();

    @NonNull
    TrackerControllerImpl getTrackerController();

    /**
     * Tracker.isCustomEventBlocked reads the custom event blocklist through this controller, and
     * reads the on/off switch for custom events through getCustomEventConfigurationUpdate.
     */
    @NonNull
    CustomEventControllerImpl getCustomEventController();

    // --- Configuration updates

    @NonNull
    CustomEventConfigurationUpdate getCustomEventConfigurationUpdate();

    @NonNull
    TraceparentGenerationConfigurationUpdate getTraceparentGenerationConfigurationUpdate();
}
