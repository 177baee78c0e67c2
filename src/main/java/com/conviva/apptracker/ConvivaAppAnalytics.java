/*
 * Keeps a process-wide registry of trackers keyed by namespace and drives remote configuration for
 * them. Creating a tracker for a new namespace registers a ServiceProvider on the calling thread
 * and queues setup on the single-thread executor. That setup loads the client id, instance id and
 * cache interval from shared preferences, builds a ConfigurationProvider, applies cached or
 * default configuration, then requests remote configuration. Each remote response updates or
 * removes registered trackers, persists the cache interval, and reschedules or cancels a repeating
 * refetch timer that only fetches while the app is active. A notification observer can also
 * trigger a fetch when a differing config version is announced. Registry and configuration state
 * is static and guarded by the serviceProviderInstances monitor, client id state has its own lock,
 * and cleanup tears everything down on the executor.
 */
package com.conviva.apptracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.configuration.Configuration;
import com.conviva.apptracker.configuration.ControlledIngestion;
import com.conviva.apptracker.configuration.RemoteConfiguration;
import com.conviva.apptracker.configuration.TrackerConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.remoteconfiguration.ConfigurationBundle;
import com.conviva.apptracker.internal.remoteconfiguration.ConfigurationProvider;
import com.conviva.apptracker.internal.remoteconfiguration.ConfigurationState;
import com.conviva.apptracker.internal.remoteconfiguration.FetchedConfigurationBundle;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.ServiceProvider;
import com.conviva.apptracker.internal.tracker.Tracker;
import com.conviva.apptracker.internal.tracker.TrackerWebViewInterface;
import com.conviva.apptracker.internal.utils.ConvivaTimerManager;
import com.conviva.apptracker.internal.utils.ConvivaTimerTask;
import com.conviva.apptracker.internal.utils.DeviceInfoMonitor;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.internal.utils.Util;
import com.conviva.apptracker.network.HttpMethod;
import com.conviva.apptracker.network.OkHttpNetworkConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvivaAppAnalytics {

    public static final String TAG = ConvivaAppAnalytics.class.getSimpleName();

    /**
     * The provider whose tracker getTracker() returns. The first provider registered fills it. It
     * is cleared when that provider is removed or on cleanup, and no other provider is promoted in
     * its place.
     */
    @Nullable
    private static ServiceProvider defaultServiceProvider;

    /**
     * Maps each namespace to its provider. Most methods here take this map's monitor explicitly,
     * so it also guards defaultServiceProvider, configurationProvider and the tracker updates made
     * from config callbacks. Compound steps such as get-then-put need that outer lock even though
     * the map itself is synchronized.
     */
    @NonNull
    private static final Map<String, ServiceProvider> serviceProviderInstances = Collections.synchronizedMap(new HashMap<String, ServiceProvider>());

    /**
     * Replaced on every setup call, which happens each time a tracker for a new namespace is
     * created, and nulled by cleanup. The remote config observer reads it.
     */
    @Nullable
    private static ConfigurationProvider configurationProvider;

    /**
     * Wall-clock time of the last remote config response, with 0 meaning none has arrived yet.
     * shouldFetchRemoteConfig uses it to throttle fetches triggered by notifications.
     */
    private static long lastFetchedRemoteConfigResponseTimestamp = 0l;
    /**
     * Refresh period in seconds for the remote config timer. It is restored from preferences in
     * fetchConvivaClientIdSchema and overwritten by any fetched bundle that carries a different
     * value.
     */
    private static int cacheIntervalInSec = TrackerConstants.CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC;

    /**
     * Lock for clientId only, so reading or setting the client id never waits on the tracker
     * registry lock.
     */
    private static final Object clientIdObj = new Object();
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static String clientId;

    /**
     * Stays 0 until fetchConvivaClientIdSchema generates a fresh value, which happens on each
     * new-namespace tracker creation.
     */
    private static int instanceId;

    /**
     * Starts at -1 so that the first getAppAnalyticsEventIndexClidBased call returns 0. Setup
     * resets it to -1.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static int eventIndexClidBased = -1;

    /**
     * Per-namespace custom tag maps. Because this is a WeakHashMap, an entry can disappear once
     * its namespace key string is no longer strongly referenced elsewhere.
     */
    private static final Map<String, Map<String, Object>> customTagsNamespaceHash = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Handle to the repeating remote config fetch, kept so it can be stopped before a new one is
     * scheduled.
     */
    private static ConvivaTimerTask remoteConfigTimerTask;

    /**
     * Sampling rules from the latest applied bundle. It is null until configuration is applied,
     * and again after cleanup; in that case getControlledIngestion builds a default.
     */
    private static ControlledIngestion controlledIngestion;

    /**
     * Set while a remote fetch is in flight. compareAndSet in loadConfigFromServer lets only one
     * caller start a fetch, and the fetch callback clears the flag at its end.
     */
    private static final AtomicBoolean isRemoteConfigFetchActive = new AtomicBoolean(false);

    /**
     * Defaults to true and is only read and written through the two accessors near the end of the
     * class.
     */
    private static final AtomicBoolean isTrackingEnabled = new AtomicBoolean(true);


    /**
     * Runs on the single-thread executor for each newly created namespace. Holding the registry
     * lock means tracker updates from the cached or default config cannot interleave with
     * registrations or removals.
     */
    private static void setup(@NonNull final Context context,
                              @NonNull final RemoteConfiguration remoteConfiguration,
                              @NonNull final String customerKey,
                              @NonNull final String defaultAppName,
                              @Nullable List<ConfigurationBundle> fallbackConfigurationBundle) {

        synchronized (serviceProviderInstances) {

            configurationProvider = new ConfigurationProvider(remoteConfiguration, customerKey, defaultAppName, fallbackConfigurationBundle);

            loadConfigFromCacheFromRemoteOnExpiry(context);
        }

    }

    /**
     * Returns true when no response has been recorded yet, or when at least the instant-fetch
     * interval has passed since the last one. Example: the last response came 10 s ago and the
     * interval constant is larger than 10,000 ms, so delta is 10,000 and the result is false.
     */
    private static boolean shouldFetchRemoteConfig() {
        if (lastFetchedRemoteConfigResponseTimestamp == 0) {
            return true;
        }
        final long delta = System.currentTimeMillis() - lastFetchedRemoteConfigResponseTimestamp;
        return delta >= TrackerConstants.CONVIVA_INSTANT_REMOTE_CONFIG_FETCH_INTERVAL_MILLIS;
    }


    /**
     * Cache or default config is applied before the network fetch so trackers get a configuration
     * straight away. The observer is registered before the fetch so version notifications arriving
     * meanwhile are handled. Any exception is reported as diagnostics and does not reach the
     * executor.
     */
    private static void loadConfigFromCacheFromRemoteOnExpiry(@NonNull final Context context) {
        try {

            if (configurationProvider == null) {
                Logger.d(TAG, "refresh failed as configurationProvider is null");
                return;
            }
            loadConfigFromCacheOrDefault(context);
            NotificationCenter.addObserver(CONVIVA_REMOTE_CONFIG_FETCH_EVENT, receiveRemoteConfigFetchObserver);
            loadConfigFromServer(context);
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in refresh :: " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
    }

    /**
     * Applies the sampling rules, the tracker updates and the applied-config info from whichever
     * source the provider returns. The inner pair carries the state, such as CACHED, and a
     * message.
     */
    private static void loadConfigFromCacheOrDefault(@NonNull final Context context) {
        if (configurationProvider != null) {
            Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>> configurationPair = configurationProvider.retrieveConfigurationFromCacheOrDefault(context);
            // configurationPair.first is dereferenced directly, so the provider must always return a
            // bundle here.
            setControlledIngestion(configurationPair.first.controlledIngestion);
            updateTracker(configurationPair.first.configurationBundle);
            updateLatestConfigAppliedInfo(configurationPair.first, configurationPair.second);

        }
    }

    /**
     * Starts at most one asynchronous fetch. When another fetch is active the call only logs and
     * returns, so a timer tick that overlaps a notification-triggered fetch is dropped rather than
     * queued.
     */
    private static void loadConfigFromServer(@NonNull final Context context) {
        if (isRemoteConfigFetchActive.compareAndSet(false, true)) {
            if (configurationProvider != null) {
                configurationProvider.retrieveConfigurationFromRemote(context, result -> {

                    // The callback receives the fetched bundle, which may be null, plus the
                    // configuration state and a message.
                    FetchedConfigurationBundle fetchedConfigurationBundle = result.first;
                    ConfigurationState configurationState = result.second.first;

                    Map<String, Object> prefsMap = new HashMap<>();
                    // Customer key and sensor version are persisted for every outcome except an
                    // INVALID state whose message says the remote config was null. The check
                    // compares that exact message text.
                    if (!(configurationState == ConfigurationState.INVALID && result.second.second.equals("Remote config is not applied since remote config is null."))) {
                        prefsMap.put("customerKey", configurationProvider.getCustomerKey());
                        prefsMap.put("sensorVersion", BuildConfig.TRACKER_VERSION);
                    }

                    // Recorded for every response, including failed or null ones, so the
                    // notification throttle in shouldFetchRemoteConfig counts from this moment.
                    lastFetchedRemoteConfigResponseTimestamp = System.currentTimeMillis();

                    if (fetchedConfigurationBundle != null) {
                        setControlledIngestion(fetchedConfigurationBundle.controlledIngestion);
                        // Only a changed interval is persisted. Example: the current value is 3600
                        // and the bundle carries 1800, so cacheIntervalInSec becomes 1800.
                        // "cacheIntervalInSec" is then written to preferences so the next setup
                        // reads 1800.
                        if (cacheIntervalInSec != fetchedConfigurationBundle.cacheRefreshInterval) {
                            cacheIntervalInSec = fetchedConfigurationBundle.cacheRefreshInterval;
                            prefsMap.put("cacheIntervalInSec", cacheIntervalInSec);
                        }
                        updateTracker(fetchedConfigurationBundle.configurationBundle);
                    }

                    // Runs after updateTracker, so namespaces whose trackers were just removed for
                    // lacking a network configuration are skipped. With a null bundle it only logs
                    // the message.
                    updateLatestConfigAppliedInfo(fetchedConfigurationBundle, result.second);

                    //Save the data into pref
                    storeMapIntoSharedPrefs(context, prefsMap);

                    //Reset the remote config timer : this should look into the new remote config
                    if (!controlledIngestion.isDeviceEnabledForSampling(context)) {
                        // When the device is not enabled for sampling, the timer restarts with a
                        // first delay of one full interval, e.g. 1800 s becomes 1,800,000 ms; the
                        // L suffix makes the product a long. Otherwise the timer is cancelled and
                        // no periodic refetch runs.
                        startRemoteConfigTimerTask(context, cacheIntervalInSec * 1000L);
                    } else {
                        clearRemoteConfigTimerAndTask();
                    }

                    // Cleared last, so a second fetch cannot start until this response has been
                    // fully applied and persisted.
                    isRemoteConfigFetchActive.set(false);
                });
            }

        } else {
            Logger.d(TAG, "loadConfigFromServer failed as remote config fetch is already active");
        }


    }

    /**
     * Stops the current repeating task and drops the handle. startRemoteConfigTimerTask calls this
     * first, so a restart replaces the previous timer rather than adding a second one.
     */
    private static void clearRemoteConfigTimerAndTask() {
        ConvivaTimerManager.stopTimer(remoteConfigTimerTask);
        remoteConfigTimerTask = null;
        Logger.trackDiagnosticInfo(TAG, "Cancelling remote config timer");
    }

    /**
     * The first run waits delayInMilliSeconds, then the task repeats every cacheIntervalInSec
     * seconds as read at scheduling time. A later change to cacheIntervalInSec only takes effect
     * when the next response restarts the timer.
     */
    private static void startRemoteConfigTimerTask(Context context, long delayInMilliSeconds) {
        try {
            // Flags are cleared here so that activity is measured from the start of this interval.
            resetIsEventSentInCurrentRefreshInterval();
            clearRemoteConfigTimerAndTask();

            // Each tick fetches only when isDeviceActive allows it. The per-tracker event flags
            // are cleared first, so the next tick judges activity from this tick onward.
            Runnable task = () -> {
                if (isDeviceActive(context)) {
                    resetIsEventSentInCurrentRefreshInterval();
                    loadConfigFromServer(context);
                }
            };
            remoteConfigTimerTask = new ConvivaTimerTask("startRemoteConfigTimerTask",
                    delayInMilliSeconds,
                    cacheIntervalInSec * 1000L,
                    TimeUnit.MILLISECONDS,
                    task);
            ConvivaTimerManager.scheduleWithFixedDelay(remoteConfigTimerTask);
            Logger.trackDiagnosticInfo(TAG, "Starting remote config timer with delay of " + delayInMilliSeconds / 1000 + " seconds");
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in startRemoteConfigTimerTask :: " + e.getLocalizedMessage(), e.fillInStackTrace());
        }

    }

    /**
     * Counts as active when the device is awake and the app is visible, or else when any
     * registered tracker has sent an event since the flags were last reset. Example: the screen is
     * off but a tracker sent an event in this interval, so the result is true.
     */
    private static boolean isDeviceActive(@NonNull final Context context) {

        if (!DeviceInfoMonitor.inSleepingMode(context) && DeviceInfoMonitor.isVisible(context)) {
            Logger.d(TAG, "Application is active, fetch the remote config");
            return true;
        }
        final Collection<ServiceProvider> currentServiceProviders;
        synchronized (serviceProviderInstances) {
            // Copied under the lock so the tracker calls below run without holding it.
            currentServiceProviders = new ArrayList<ServiceProvider>(serviceProviderInstances.values());
        }
        for (ServiceProvider serviceProvider : currentServiceProviders) {
            if (serviceProvider.getTracker().getIsEventSentInCurrentRefreshInterval()) {
                Logger.d(TAG, "Application is active due to tracker, fetch the remote config");
                return true;
            }
        }

        Logger.d(TAG, "Application is sleeping or not visible: don't fetch the remote config");
        return false;
    }

    /**
     * Writes each supported value with the matching typed setter and applies them all through one
     * editor. Unsupported types are logged and skipped while the rest are still saved, and an
     * empty map writes nothing. Example: an Integer 1800 goes through putInt.
     */
    private static void storeMapIntoSharedPrefs(Context context, Map<String, Object> data) {
        try {
            if (!data.isEmpty()) {
                final SharedPreferences convivaPrefs = context.getSharedPreferences("Conviva", Context.MODE_PRIVATE);
                final SharedPreferences.Editor convivaPrefsEditor = convivaPrefs.edit();
                for (Map.Entry<String, Object> dataItems : data.entrySet()) {
                    String key = dataItems.getKey();
                    Object value = dataItems.getValue();
                    if (value instanceof Long) {
                        convivaPrefsEditor.putLong(key, (long) value);
                    } else if (value instanceof Integer) {
                        convivaPrefsEditor.putInt(key, (int) value);
                    } else if (value instanceof String) {
                        convivaPrefsEditor.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        convivaPrefsEditor.putBoolean(key, (boolean) value);
                    } else if (value instanceof Float) {
                        convivaPrefsEditor.putFloat(key, (float) value);
                    } else {
                        Logger.e(TAG, "Data type not supported - " + key + ":" + value);
                    }
                }
                // apply updates the in-memory preferences immediately and writes to disk
                // asynchronously.
                convivaPrefsEditor.apply();

            }
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "storeMapIntoSharedPrefs :: " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
    }

    /**
     * Call to create an instance of a Tracker that can be used to track analytics and other diagnostics data.
     *
     * @param context     The Android application context
     * @param customerKey Primary identifier used for differentiating data in collector
     * @param appName     Application name. This can be an empty string if the application doesn't have
     *                    a distinct app name for which the tracked events should be grouped
     * @return            An instance of TrackerController
     */
    @NonNull
    public static TrackerController createTracker(@NonNull Context context, @NonNull String customerKey, @NonNull String appName) {
        // Uses the fixed namespace "CAT" with a single TrackerConfiguration built from appName.
        return createTrackerWithNamespace(context, "CAT", customerKey, appName);
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static TrackerController createTracker(@NonNull Context context, @NonNull String namespace, @NonNull String customerKey, @NonNull String appName) {
        // Same as the public overload but with a caller-chosen namespace, which becomes the
        // registry key. A second call with an already registered namespace returns that tracker
        // unchanged.
        return createTrackerWithNamespace(context, namespace, customerKey, appName);
    }

    /**
     * Call API to create a tracker. The tracker once created can be accessed via 'getTracker' API any number of times.
     *
     * @param context        The Android application context
     * @param customerKey    Primary identifier used for differentiating data in collector
     * @param appName        Application name. This can be an empty string if the application doesn't have
     *                       a distinct app name for which the tracked events should be grouped
     * @param configurations An array of Configuration objects.
     * @return instance of default tracker controller
     */
    @NonNull
    public static TrackerController createTracker(Context context, String customerKey, String appName, @NonNull Configuration... configurations) {
        // The given configurations serve both as the ServiceProvider's configuration and as the
        // default bundle used before any remote config arrives.
        return createTrackerWithNamespace(context, "CAT", customerKey, appName, configurations);
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static TrackerController createTracker(Context context, String namespace, String customerKey, String appName, @NonNull Configuration... configurations) {
        return createTrackerWithNamespace(context, namespace, customerKey, appName, configurations);
    }

    /**
     * Stores whatever the applied bundle carries, including null.
     */
    private static void setControlledIngestion(ControlledIngestion controlledIngestion) {
        ConvivaAppAnalytics.controlledIngestion = controlledIngestion;
    }

    /**
     * Lazily fills in the sampling default when no configuration has been applied yet.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static ControlledIngestion getControlledIngestion() {
        if (controlledIngestion == null) {
            ConvivaAppAnalytics.controlledIngestion = ControlledIngestion.getControlledIngestionForSampling();
        }
        return controlledIngestion;
    }

    @NonNull
    private static TrackerController createTrackerWithNamespace(@NonNull Context context,
                                                                @NonNull String namespace,
                                                                @NonNull String customerKey,
                                                                @NonNull String appName) {
        // A TrackerConfiguration built from appName is the only configuration passed on.
        final TrackerConfiguration trackerConfiguration = new TrackerConfiguration(appName);
        return createDefaultTracker(context, namespace, customerKey, appName, trackerConfiguration);
    }

    @NonNull
    private static TrackerController createTrackerWithNamespace(Context context, String namespace, String customerKey, String appName, @NonNull Configuration... configurations) {
        return createDefaultTracker(context, namespace, customerKey, appName, configurations);
    }

    @Deprecated
    @Nullable
    public static TrackerController getDefaultTracker() {
        synchronized (serviceProviderInstances) {
            // Gives the same result as getTracker(). It returns null when no tracker is registered
            // or after the default has been removed.
            return defaultServiceProvider == null ? null : defaultServiceProvider.getTrackerController();
        }
    }

    @Nullable
    public static TrackerController getTracker(@NonNull String namespace) {
        synchronized (serviceProviderInstances) {
            // Looks up by namespace under the registry lock and returns null for unknown or
            // removed namespaces.
            final ServiceProvider serviceProvider = serviceProviderInstances.get(namespace);
            if (serviceProvider == null) {
                return null;
            }
            return serviceProvider.getTrackerController();
        }
    }

    @Nullable
    public static TrackerController getTracker() {
        synchronized (serviceProviderInstances) {
            return defaultServiceProvider == null ? null : defaultServiceProvider.getTrackerController();
        }
    }

    /**
     * Makes the registered provider for the controller's namespace the default. When that
     * namespace is not registered it returns false and leaves the default unchanged.
     */
    public static boolean setTrackerAsDefault(@NonNull final TrackerController trackerController) {
        synchronized (serviceProviderInstances) {
            final ServiceProvider serviceProvider = serviceProviderInstances.get(trackerController.getNamespace());
            if (serviceProvider != null) {
                defaultServiceProvider = serviceProvider;
                return true;
            }
            return false;
        }
    }

    /**
     * Shuts the provider down before removing it from the registry. If it was the default, the
     * default becomes null rather than passing to another tracker. Unknown namespaces return
     * false.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean removeTracker(@NonNull TrackerController trackerController) {
        synchronized (serviceProviderInstances) {
            try {
                String namespace = trackerController.getNamespace();
                Logger.d(TAG, "Remove Tracker invoked for namespace = " + namespace);
                final ServiceProvider serviceProvider = serviceProviderInstances.get(namespace);
                if (serviceProvider == null) {
                    return false;
                }
                serviceProvider.shutdown();
                serviceProviderInstances.remove(namespace);
                if (serviceProvider == defaultServiceProvider) {
                    defaultServiceProvider = null;
                }
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "Exception caught in removeTracker : " + e.getLocalizedMessage());
            }
            return false;
        }
    }

    /**
     * Clears the default first, shuts each provider down while holding the lock, then empties the
     * registry.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void removeAllTrackers() {
        try {
            synchronized (serviceProviderInstances) {
                defaultServiceProvider = null;
                final Collection<ServiceProvider> serviceProviders = serviceProviderInstances.values();
                for (ServiceProvider sp : serviceProviders) {
                    sp.shutdown();
                }
                serviceProviderInstances.clear();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in removeAllTrackers : " + e.getLocalizedMessage());
        }
    }

    /**
     * Used by cleanup with a snapshot already detached from the registry, so shutting these
     * providers down does not touch serviceProviderInstances. The given list is emptied
     * afterwards.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void removeAllTrackers(ArrayList<ServiceProvider> serviceProvidersList) {
        try {
            if (serviceProvidersList != null) {
                for (ServiceProvider sp : serviceProvidersList) {
                    sp.shutdown();
                }
                serviceProvidersList.clear();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in removeAllTrackers : " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the synchronized map's live key view rather than a copy, so later registrations and
     * removals show through it.
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static Set<String> getInstancedTrackerNamespaces() {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            return ConvivaAppAnalytics.serviceProviderInstances.keySet();
        }
    }

    @SuppressLint("AddJavascriptInterface")
    public static void subscribeToWebViewEvents(@NonNull final WebView webView) {
        // Exposes a TrackerWebViewInterface to the page's JavaScript under the name given here.
        // Android makes it reachable only after the page is loaded or reloaded following this
        // call.
        webView.addJavascriptInterface(new TrackerWebViewInterface(), "ConvivaWebInterface");
    }

    /**
     * A namespace already registered returns its existing controller, and the new key, app name
     * and configurations are ignored. For a new namespace, the setup work is handed to the
     * single-thread executor. The ServiceProvider is built with the application context and
     * registered on the calling thread.
     */
    @NonNull
    private static TrackerController createTrackerInternal(@NonNull final Context context,
                                                           @NonNull final String namespace,
                                                           @NonNull final String customerKey,
                                                           @NonNull final String appName,
                                                           @NonNull final Configuration... configurations) {
        synchronized (serviceProviderInstances) {

            ServiceProvider serviceProvider = serviceProviderInstances.get(namespace);

            if (serviceProvider == null) {
                Logger.d(TAG, "Tracker creation initiated with namespace =" + namespace);
                Executor.executeSingleThreadExecutor("createDefaultTracker", () -> {
                    // Runs first so the client id, instance id and cache interval are loaded
                    // before the ConfigurationProvider and the timer use them.
                    fetchConvivaClientIdSchema(context, customerKey);

                    final RemoteConfiguration remoteConfiguration = getRemoteConfigurationBasedOnBuildType(configurations);


                    // Get builtin configuration
                    final List<ConfigurationBundle> defaultConfig = Collections.singletonList(new ConfigurationBundle(namespace, appName, configurations));

                    // The caller's configurations, wrapped in a single bundle for this namespace,
                    // act as the fallback when no cached config exists.
                    setup(context, remoteConfiguration, customerKey, appName, defaultConfig);
                });
                // Built and registered synchronously, so a getTracker call right after
                // createTracker finds this namespace even if the queued setup has not run yet.
                serviceProvider = new ServiceProvider(context.getApplicationContext(), namespace, customerKey, appName, Arrays.asList(configurations));
                registerInstance(serviceProvider);
            } else {
                Logger.d(TAG, "Existing tracker with namespace =" + namespace);
            }
            return serviceProvider.getTrackerController();
        }
    }

    /**
     * Builds a RemoteConfiguration with the endpoint string "default" and HTTP GET.
     */
    private static RemoteConfiguration getRemoteConfigurationBasedOnBuildType(Configuration... configurations) {
        return new RemoteConfiguration("default", HttpMethod.GET);
    }

    /**
     * A bundle without a network configuration removes that namespace's tracker; otherwise the
     * registered provider is updated with the bundle's configurations. Bundles for unregistered
     * namespaces are only logged, so remote config never creates trackers. The nested getTracker
     * and removeTracker calls re-enter the same monitor, which Java allows.
     */
    private static void updateTracker(@NonNull final List<ConfigurationBundle> configurationBundles) {
        synchronized (serviceProviderInstances) {
            for (ConfigurationBundle configurationBundle : configurationBundles) {

                if (configurationBundle.networkConfiguration == null) {
                    TrackerController trackerController = getTracker(configurationBundle.namespace);
                    if (trackerController != null) {
                        removeTracker(trackerController);
                    }
                } else {
                    ServiceProvider serviceProvider = serviceProviderInstances.get(configurationBundle.namespace);
                    if (serviceProvider != null) {
                        final List<Configuration> configurations = configurationBundle.getConfigurations();
                        serviceProvider.update(configurations);
                    } else {
                        Logger.d(TAG, "updateTracker :: missing service provider instance for the namespace: " + configurationBundle.namespace);
                    }
                }
            }
        }
    }

    @NonNull
    private static TrackerController createDefaultTracker(@NonNull final Context context,
                                                          @NonNull final String namespace,
                                                          @NonNull final String customerKey,
                                                          @NonNull final String appName,
                                                          @NonNull final Configuration... configurations) {
        return createTrackerInternal(context, namespace, customerKey, appName, configurations);
    }

    /**
     * put replaces any provider already stored under the same namespace. The first provider
     * registered becomes the default.
     */
    private static void registerInstance(@NonNull final ServiceProvider serviceProvider) {
        synchronized (serviceProviderInstances) {
            final String namespace = serviceProvider.getNamespace();
            serviceProviderInstances.put(namespace, serviceProvider);
            if (defaultServiceProvider == null) {
                defaultServiceProvider = serviceProvider;
            }
        }
    }

    /**
     * Order matters here. getClientId may write "clId" into sdkConfig, and apply updates the
     * in-memory preferences at once, so the read below picks it up and the rewrite keeps it. Other
     * keys already in sdkConfig are preserved, "iId" is replaced with a new instance id, and the
     * cache interval saved by earlier fetches is restored. Failures are only reported as
     * diagnostics.
     */
    private static void fetchConvivaClientIdSchema(Context context, String customerKey) {
        try {
            final SharedPreferences convivaSdkConfigPref = context.getSharedPreferences("Conviva", Context.MODE_PRIVATE);
            final SharedPreferences.Editor convivaEditor = convivaSdkConfigPref.edit();
            getClientId(context);
            Map<String, Object> configToSave = new HashMap<>();
            if (convivaSdkConfigPref.contains("sdkConfig")) {
                String sdkConfig = convivaSdkConfigPref.getString("sdkConfig", null);
                if (sdkConfig != null) {
                    configToSave = Util.jsonToMap(new JSONObject(sdkConfig));
                }
            }
            // Resetting to -1 makes the next event's per-client index start again at 0.
            eventIndexClidBased = -1;
            cacheIntervalInSec = convivaSdkConfigPref.getInt("cacheIntervalInSec", TrackerConstants.CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC);
            instanceId = Util.generateInstanceId();
            configToSave.put("iId", instanceId);
            convivaEditor.putString("sdkConfig", new JSONObject(configToSave).toString());
            convivaEditor.apply();
            deleteLegacySharedPreferences(context);
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in fetchConvivaClientIdSchema :: " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
    }

    /**
     * Removes a legacy session preferences file. From API 24 the framework call deletes it; on
     * earlier releases the XML file is deleted directly from the shared_prefs directory beside the
     * app's files directory.
     */
    private static void deleteLegacySharedPreferences(Context context) {
        SharedPreferences snowplowSessionVarsPref =
                context.getSharedPreferences("snowplow_session_vars_CAT", Context.MODE_PRIVATE);
        if (snowplowSessionVarsPref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("snowplow_session_vars_CAT");
            } else {
                File file = new File(context.getFilesDir().getParent() + "/shared_prefs/" +
                        "snowplow_session_vars_CAT" + ".xml");
                if (file.exists()) {
                    boolean ret = file.delete();
                    Logger.v(TAG, "deleteLegacySharedPreferences :: ret = " + ret);
                }
            }
        }
    }

    /**
     * API to fetch convivaClientId.
     *
     * @param context The Android application context
     * @return the client id, generated by the sdk if none is stored yet
     */
    public static String getClientId(Context context) {
        // Resolution order is the in-memory value, then "clId" in the stored sdkConfig JSON, then
        // a newly generated id persisted through setClientId. Re-entering clientIdObj in that call
        // is allowed because Java monitors are reentrant. On a JSONException from unparsable
        // sdkConfig, whatever clientId holds is returned, possibly null.
        synchronized (clientIdObj) {
            try {
                if (clientId != null && !clientId.isEmpty()) {
                    return clientId;
                }
                final SharedPreferences convivaSdkConfigPref = context.getSharedPreferences("Conviva", Context.MODE_PRIVATE);
                if (convivaSdkConfigPref.contains("sdkConfig")) {
                    String sdkConfig = convivaSdkConfigPref.getString("sdkConfig", null);
                    if (sdkConfig != null) {
                        Map<String, Object> configToRead = Util.jsonToMap(new JSONObject(sdkConfig));

                        if (configToRead.containsKey("clId")) {
                            clientId = (String) configToRead.get("clId");
                            return clientId;
                        }
                    }

                }
                clientId = Util.generateClientId();
                boolean ret = setClientId(context, clientId);
                Logger.v(TAG, "setClientId :: ret = " + ret);
            } catch (JSONException e) {
                Logger.e(TAG, "exception caught in getClientId :: " + e.getLocalizedMessage());
            }
            return clientId;
        }
    }

    /**
     * API to set convivaClientId.
     *
     * @param context The Android application context
     * @param clid    convivaClientId generated externally
     * @return true if clid was set successfully, false otherwise
     */
    public static boolean setClientId(@NonNull Context context, @NonNull String clid) {
        synchronized (clientIdObj) {
            try {
                if (clid.isEmpty()) {
                    Logger.e(TAG, "client id is empty in setClientId");
                    return false;
                }
                try {
                    String[] splitClientId = clid.split("\\.");
                    if (splitClientId.length != 4) {
                        Logger.e(TAG, "client id is not 3 dot separated in setClientId");
                        return false;
                    }
                    for (String id : splitClientId) {
                        Long.parseLong(id);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "setClientId API has failed due to " + e.getLocalizedMessage());
                    return false;
                }

                clientId = clid;
                final SharedPreferences convivaSdkConfigPref = context.getSharedPreferences("Conviva", Context.MODE_PRIVATE);
                Map<String, Object> configToSave = new HashMap<>();
                if (convivaSdkConfigPref.contains("sdkConfig")) {
                    String sdkConfig = convivaSdkConfigPref.getString("sdkConfig", null);
                    if (sdkConfig != null) {
                        configToSave = Util.jsonToMap(new JSONObject(sdkConfig));
                    }
                }
                configToSave.put("clId", clid);
                final SharedPreferences.Editor convivaEditor = convivaSdkConfigPref.edit();
                convivaEditor.putString("sdkConfig", new JSONObject(configToSave).toString());
                convivaEditor.apply();
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "Error in generating client id in setClientId" + e.getLocalizedMessage());
            }
            return false;
        }
    }

    /**
     * Returns 0 until setup generates a value. Each setup for a new namespace replaces it.
     */
    public static int getInstanceId() {
        return instanceId;
    }

    /**
     * Increments and returns the index, wrapping to 0 at Integer.MAX_VALUE instead of overflowing.
     * Example: after a reset to -1, successive calls return 0, 1, 2; a value of Integer.MAX_VALUE
     * is followed by 0.
     */
    public static int getAppAnalyticsEventIndexClidBased() {
        if (eventIndexClidBased >= Integer.MAX_VALUE) {
            eventIndexClidBased = 0;
        } else {
            eventIndexClidBased++;
        }
        return eventIndexClidBased;
    }

    /**
     * Replaces the namespace's whole tag map with the result of Util.clone rather than merging
     * into the existing map.
     */
    public static void setAppAnalyticsCustomTags(String namespace, Map<String, Object> customTags) {
        synchronized (customTagsNamespaceHash) {
            customTagsNamespaceHash.put(namespace, Util.clone(customTags));
        }
    }

    /**
     * On first access for a namespace, an empty WeakHashMap is stored and returned. The returned
     * map is the stored one, so changes the caller makes to it are seen by later calls.
     */
    public static Map<String, Object> getAppAnalyticsCustomTags(String namespace) {
        synchronized (customTagsNamespaceHash) {
            if (!customTagsNamespaceHash.containsKey(namespace)) {
                customTagsNamespaceHash.put(namespace, new WeakHashMap<>());
            }
            return customTagsNamespaceHash.get(namespace);
        }
    }

    /**
     * Registry lookup used by updateLatestConfigAppliedInfo; it returns null for unregistered
     * namespaces.
     */
    @Nullable
    private static ServiceProvider getServiceProvider(@NonNull final String namespace) {
        synchronized (serviceProviderInstances) {
            return serviceProviderInstances.get(namespace);
        }
    }

    /**
     * Returns the default provider's tracker, or null when there is no default.
     */
    private static Tracker getDefaultTrackerInstance() {
        synchronized (serviceProviderInstances) {
            Tracker tracker = null;
            if (defaultServiceProvider != null) {
                tracker = defaultServiceProvider.getTracker();
            }
            return tracker;
        }
    }

    /**
     * Clears the sent-event flag on a snapshot of all trackers so that isDeviceActive measures
     * activity in the new interval. An exception from any tracker stops the loop and is only
     * logged.
     */
    private static void resetIsEventSentInCurrentRefreshInterval() {
        try {

            final Collection<ServiceProvider> currentServiceProviders;
            synchronized (serviceProviderInstances) {
                currentServiceProviders = new ArrayList<>(serviceProviderInstances.values());
            }
            for (ServiceProvider sp : currentServiceProviders) {
                sp.getTracker().updateIsEventSentInCurrentRefreshInterval(false);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in resetIsEventSentInCurrentRefreshInterval :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Call API to 'CLEANUP' all trackers. This will shut down all trackers, release all resources and remove all trackers.
     */
    public static void cleanup() {
        // The observer, the default and the registry are detached on the calling thread under the
        // lock, so trackers created after this call register into an empty registry. The heavier
        // teardown is queued on the single-thread executor.
        try {
            Logger.d(TAG, "Conviva Cleanup invoked");
            synchronized (serviceProviderInstances) {

                NotificationCenter.removeObserver(receiveRemoteConfigFetchObserver);
                defaultServiceProvider = null;
                // Snapshot taken before the clear so the queued task can still shut these
                // providers down.
                final ArrayList<ServiceProvider> copyOfServiceProviders = new ArrayList<>(serviceProviderInstances.values());
                serviceProviderInstances.clear();
                Executor.executeSingleThreadExecutor("Tracker Cleanup", () -> {

                    synchronized (serviceProviderInstances) {
                        isRemoteConfigFetchActive.set(false);
                        if (configurationProvider != null) {
                            configurationProvider.cleanup();
                            configurationProvider = null;
                        }
                        controlledIngestion = null;
                        customTagsNamespaceHash.clear();
                        removeAllTrackers(copyOfServiceProviders);
                        // Shared timers and executors are shut down only if no tracker was
                        // registered between the cleanup call and this task. Otherwise they keep
                        // serving the new trackers.
                        if (serviceProviderInstances.isEmpty()) {
                            clearRemoteConfigTimerAndTask();
                            ConvivaTimerManager.shutdown();
                            Executor.shutdownScheduledThreadPoolExecutor();
                            Executor.shutdownSingleThreadExecutor();
                        }
                        Logger.d(TAG, "Conviva Cleanup Completed");
                    }
                }, t -> {
                    if (t != null) {
                        Logger.e(TAG, "Exception in executeSingleThreadExecutor in cleanup :: " + t.getLocalizedMessage());
                    } else {
                        Logger.e(TAG, "Exception in executeSingleThreadExecutor in cleanup ::");
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception in cleanup :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Notification name that the observer below is registered under in
     * loadConfigFromCacheFromRemoteOnExpiry.
     */
    public static final String CONVIVA_REMOTE_CONFIG_FETCH_EVENT = "ConvivaRemoteConfigFetchEvent";

    /**
     * Compares the announced version in "rcv" with the cached bundle's configurationVersion, using
     * an empty string when nothing is cached. A fetch runs only when they differ and
     * shouldFetchRemoteConfig allows it. When throttled, OkHttpNetworkConnection.clearRCV is
     * called; equal versions are only logged; non-string or missing values are ignored. Example:
     * cache "7", notification "8", last response older than the interval, so
     * invokeRemoteConfigFetch runs.
     */
    private static final NotificationCenter.FunctionalObserver receiveRemoteConfigFetchObserver = new NotificationCenter.FunctionalObserver() {
        @Override
        public void apply(@NonNull Map<String, Object> userInfo) {
            try {
                Object objRcv = userInfo.containsKey("rcv") ? userInfo.get("rcv") : null;
                if (objRcv instanceof String) {
                    String rcvFromCtp = objRcv.toString();
                    FetchedConfigurationBundle configurationBundle = configurationProvider.cacheBundleReference.get();
                    String rcvFromCache = configurationBundle != null ? configurationBundle.configurationVersion : "";
                    boolean shouldInvokeRemoteConfigFetch = shouldFetchRemoteConfig();
                    if (!rcvFromCtp.equals(rcvFromCache) && shouldInvokeRemoteConfigFetch) {
                        invokeRemoteConfigFetch();
                    } else if (!shouldInvokeRemoteConfigFetch) {
                        Logger.d(TAG, "Remote config fetch skipped: minimum interval not reached (30000 ms)");
                        OkHttpNetworkConnection.clearRCV();
                    } else {
                        Logger.d(TAG, "Version check failed: Remote config version from CTP = " + rcvFromCtp);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception caught in receiveRemoteConfigFetchNotification :: " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * Maps the state to "cac" for CACHED, "rem" for FETCHED and "def" otherwise. The value is
     * passed, with the bundle, to the tracker of each bundle namespace that is registered. A null
     * bundle skips the trackers, and the message is logged as diagnostics in both cases.
     */
    private static void updateLatestConfigAppliedInfo(FetchedConfigurationBundle fetchedConfigurationBundle,
                                                      Pair<ConfigurationState, String> configurationStateAndMessage) {
        try {
            String appliedFrom = "def";
            if (fetchedConfigurationBundle != null) {
                for (ConfigurationBundle bundle : fetchedConfigurationBundle.configurationBundle) {
                    ServiceProvider sp = getServiceProvider(bundle.namespace);
                    if (sp != null) {
                        Tracker trackerInstance = sp.getTracker();
                        switch (configurationStateAndMessage.first) {
                            case CACHED:
                                appliedFrom = "cac";
                                break;
                            case FETCHED:
                                appliedFrom = "rem";
                                break;
                            default:
                                appliedFrom = "def";
                                break;
                        }
                        trackerInstance.updateLatestConfigApplied(fetchedConfigurationBundle, appliedFrom);
                    }
                }
            }
            Logger.trackDiagnosticInfo(TAG, configurationStateAndMessage.second);
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in updateLatestConfigAppliedInfo :: " + e.getMessage(), e.fillInStackTrace());
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void setIsTrackingEnabled(boolean isTrackingEnabled) {
        ConvivaAppAnalytics.isTrackingEnabled.set(isTrackingEnabled);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean isTrackingEnabled() {
        return isTrackingEnabled.get();
    }

    /**
     * Uses the default tracker's context, so a notification-triggered fetch needs a default
     * tracker; without one it only logs. The fetch still goes through the single-flight check in
     * loadConfigFromServer.
     */
    private static void invokeRemoteConfigFetch() {
        try {
            Context context = defaultServiceProvider == null ? null : defaultServiceProvider.getTracker().getContext();
            if (context != null) {
                loadConfigFromServer(context);
            } else {
                Logger.trackDiagnosticInfo(TAG, "Context is null :: Not loading remote config from server");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in invokeRemoteConfigFetch :: " + e.getLocalizedMessage());
        }
    }

}
