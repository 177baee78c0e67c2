/*
 * Exposes one tracker's controls by forwarding each call to the Tracker or to the sub-controllers
 * held by the service provider given at construction. Tracking, pause, resume, namespace and app
 * id calls go to the tracker fetched fresh on every call, while the controller getters return the
 * provider's instances. Custom tag changes are applied copy-on-write in a task handed to a
 * background executor, keyed by the tracker's namespace. Traceparent generation needs both a
 * provider-level enabled switch and a URL allow check to pass.
 */
package com.conviva.apptracker.internal.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.util.Consumer;

import com.conviva.apptracker.BuildConfig;
import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.controller.EmitterController;
import com.conviva.apptracker.controller.GdprController;
import com.conviva.apptracker.controller.GlobalContextsController;
import com.conviva.apptracker.controller.NetworkController;
import com.conviva.apptracker.controller.SessionController;
import com.conviva.apptracker.controller.SubjectController;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.event.Event;
import com.conviva.apptracker.event.NetworkData;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.appstartup.AppStartup;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.instrumentation.tracker.NetworkRequestConfig;
import com.conviva.instrumentation.tracker.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * An implementation of {@link TrackerController} over the tracker of a service provider.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackerControllerImpl extends Controller implements TrackerController {

    private static final String TAG = TrackerControllerImpl.class.getSimpleName();

    /**
     * Source of the sub-controllers and of the traceparent switch; it is final, so it never
     * changes after construction.
     */
    @NonNull
    private final ServiceProvider provider;

    public TrackerControllerImpl(@NonNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        this.provider = serviceProvider;
    }

    // --- Controllers

    @Nullable
    @Override
    public NetworkController getNetwork() {
        return provider.getNetworkController();
    }

    @Nullable
    @Override
    public SessionController getSession() {
        // While the tracker has no session, no session controller is handed out, so callers can't
        // act on session state that doesn't exist; the provider is asked only otherwise.
        if (getTracker().getSession() == null) {
            return null;
        }
        return provider.getSessionController();
    }

    @NonNull
    @Override
    public EmitterController getEmitter() {
        return provider.getEmitterController();
    }

    @NonNull
    @Override
    public SubjectController getSubject() {
        return provider.getSubjectController();
    }

    @NonNull
    @Override
    public GdprController getGdpr() {
        return provider.getGdprController();
    }

    @NonNull
    @Override
    public GlobalContextsController getGlobalContexts() {
        return provider.getGlobalContextsController();
    }

    // --- Control methods

    @NonNull
    @Override
    public String getVersion() {
        return BuildConfig.TRACKER_LABEL;
    }

    @Override
    public boolean isTracking() {
        // Reads the tracker's data collection flag instead of keeping its own copy, so the answer
        // follows whatever the tracker currently holds.
        return getTracker().getDataCollection();
    }

    @NonNull
    @Override
    public String getNamespace() {
        return getTracker().getNamespace();
    }

    @Override
    public void pause() {
        getTracker().pauseEventTracking();
    }

    @Override
    public void resume() {
        getTracker().resumeEventTracking();
    }

    // --- Tracking

    @Override
    public void track(@NonNull Event event) {
        getTracker().track(event);
    }

    @Override
    public void trackCustomEvent(@NonNull String label, @NonNull String value) {
        getTracker().trackCustomEvent(label, value);
    }

    @Override
    public void trackCustomEvent(@NonNull String label, @NonNull JSONObject value) {
        getTracker().trackCustomEvent(label, value);
    }

    @Override
    public void trackNetworkEvent(@NonNull NetworkData networkData) {
        // Network data takes the same generic track path as any other event.
        getTracker().track(networkData);
    }

    /**
     * @return a new traceparent when traceparent generation is enabled and the URL (without its
     * query) matches a target URL, else null.
     */
    @Nullable
    @Override
    public String getTraceparentIdFor(@NonNull String urlString) {
        try {
            // Still checked despite the annotation, because Java callers can pass null; an empty
            // URL is treated the same way and gets no traceparent.
            if (urlString == null || urlString.isEmpty()) {
                return null;
            }
            if (!provider.getTraceparentGenerationController().getEnabled()) {
                return null;
            }
            int queryIndex = urlString.indexOf('?');
            String urlWithoutQuery = queryIndex >= 0 ? urlString.substring(0, queryIndex) : urlString;
            if (!NetworkRequestConfig.isAllowedToAddTraceparentHeader(urlWithoutQuery)) {
                return null;
            }
            return Utils.generateTraceparent(0, 0);
        } catch (Exception e) {
            // Any failure in the switch, the allow check or the generator is logged and turned
            // into null, so callers get no traceparent rather than an exception.
            Logger.e(TAG, "Exception in getTraceparentIdFor :: " + e.getLocalizedMessage());
            return null;
        }
    }

    // --- Custom tags

    @Override
    public void setCustomTags(@NonNull Map<String, Object> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        // Copied on the caller's thread so later changes to the caller's map don't reach the
        // queued task.
        final Map<String, Object> added = new HashMap<>(tags);
        changeCustomTags(current -> current.putAll(added));
    }

    @Override
    public void clearCustomTags(@NonNull Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // Copied for the same reason as the tags above.
        final Set<String> removed = new HashSet<>(keys);
        // Removing through the key set drops the matching entries; keys that aren't present are
        // ignored.
        changeCustomTags(current -> current.keySet().removeAll(removed));
    }

    @Override
    public void clearAllCustomTags() {
        // Goes through the same queued path, so an empty map replaces the stored one instead of
        // the stored map being cleared in place.
        changeCustomTags(Map::clear);
    }

    /**
     * The tracker reads the tags when it processes an event on the SDK thread, so the change is
     * queued there too: events tracked before it keep the tags they were tracked with.
     */
    private void changeCustomTags(@NonNull final Consumer<Map<String, Object>> change) {
        // The namespace is read now, on the caller's thread, and captured by the task.
        final String namespace = getTracker().getNamespace();
        Executor.executeSingleThreadExecutor("customTags", () -> {
            Map<String, Object> current = ConvivaAppAnalytics.getAppAnalyticsCustomTags(namespace);
            // The change is made on a fresh copy that then replaces the stored map; the map
            // already stored is never modified, so code holding it keeps seeing the same contents.
            Map<String, Object> copy = new HashMap<>();
            // Null when no tags are stored yet for this namespace; the change then starts from an
            // empty map.
            if (current != null) {
                // Holds the current map's lock while copying so a writer synchronizing on that map
                // can't change it in the middle of the copy.
                synchronized (current) {
                    copy.putAll(current);
                }
            }
            change.accept(copy);
            ConvivaAppAnalytics.setAppAnalyticsCustomTags(namespace, copy);
        });
    }

    // --- App startup

    @Override
    public void setContentAppearedTimestamp(long timestamp) {
        // Stored on AppStartup statically, not per tracker, so the value is shared no matter which
        // controller sets it.
        AppStartup.setContentAppearedTimestamp(timestamp);
    }

    // --- TrackerConfigurationInterface

    @NonNull
    @Override
    public String getAppId() {
        return getTracker().getAppId();
    }

    @Override
    public void setAppId(@NonNull String appId) {
        getTracker().setAppId(appId);
    }

    // --- Private

    @NonNull
    private Tracker getTracker() {
        // Fetched on every call rather than cached, so each method acts on whatever tracker the
        // service provider holds at that moment.
        return serviceProvider.getTracker();
    }
}
