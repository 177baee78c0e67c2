/*
 * Decides which configuration the trackers get and keeps the remote one cached in preferences. At
 * start, retrieveConfigurationFromCacheOrDefault reads the cache and falls back to the app's own
 * bundles. Later, retrieveConfigurationFromRemote starts the shared fetcher. The fetcher's result
 * returns through the static FETCH_CALLBACK to the waiting PendingFetch and then to onFetched,
 * which validates the result, caches it and reports it. cacheBundleReference is the state these
 * paths share: it supplies the version sent with each fetch and the version a fetched
 * configuration is compared against. cleanup drops this provider's waiting request and stops the
 * fetcher.
 */
package com.conviva.apptracker.internal.remoteconfiguration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.conviva.apptracker.configuration.RemoteConfiguration;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Gives the configuration to apply: the cached remote configuration or the app's own (default)
 * one at start, and a newly fetched remote configuration after each fetch.
 * <p>
 * The cache is one entry in the "Conviva" preferences: {"customerKey": ..., "config": {remote
 * configuration JSON}}. A cache written for another customer key is ignored.
 */
public class ConfigurationProvider {

    private static final String TAG = ConfigurationProvider.class.getSimpleName();
    /**
     * The preferences key under which the whole cache entry is stored as one JSON string.
     */
    private static final String CACHE_KEY = "remoteConfigCache";
    private static final String CACHE_CUSTOMER_KEY = "customerKey";
    private static final String CACHE_CONFIG = "config";

    /**
     * The fetch whose result is waited for. ConfigurationFetcher is a singleton that keeps the
     * callback it was first built with, so that callback is a static one that hands the result to
     * the latest request, which may come from a newer provider.
     */
    private static final AtomicReference<PendingFetch> pendingFetch = new AtomicReference<>();

    /**
     * getAndSet(null) hands each result to at most one request. A second delivery, or a delivery
     * after cleanup, finds null and is logged and dropped.
     */
    private static final Consumer<FetchedConfigurationBundle> FETCH_CALLBACK = bundle -> {
        PendingFetch fetch = pendingFetch.getAndSet(null);
        if (fetch == null) {
            Logger.d(TAG, "Remote config fetch result ignored as no request is waiting");
            return;
        }
        // Runs onFetched on the provider that made the request, with that request's context and
        // callback.
        fetch.provider.onFetched(fetch.context, bundle, fetch.callback);
    };

    @NonNull
    private final RemoteConfiguration remoteConfiguration;
    @NonNull
    private final String customerKey;
    @NonNull
    private final String appName;
    /**
     * May be null. The default bundle then gets an empty list, which hasValidNamespaces would
     * reject.
     */
    @Nullable
    private final List<ConfigurationBundle> fallbackConfigurationBundle;

    /**
     * The last remote configuration cached (read from the cache or fetched), or null when there is
     * none. Its version is sent as If-None-Match and compared with the collector's "rcv".
     */
    @NonNull
    public final AtomicReference<FetchedConfigurationBundle> cacheBundleReference = new AtomicReference<>();

    /**
     * @param remoteConfiguration         where the remote configuration is fetched from.
     * @param customerKey                 the customer key of the trackers.
     * @param appName                     the app name, the default app id of fetched bundles.
     * @param fallbackConfigurationBundle the app's own configurations, applied when nothing is
     *                                    cached.
     */
    public ConfigurationProvider(@NonNull RemoteConfiguration remoteConfiguration,
                                 @NonNull String customerKey,
                                 @NonNull String appName,
                                 @Nullable List<ConfigurationBundle> fallbackConfigurationBundle) {
        this.remoteConfiguration = remoteConfiguration;
        this.customerKey = customerKey;
        this.appName = appName;
        this.fallbackConfigurationBundle = fallbackConfigurationBundle;
    }

    @NonNull
    public String getCustomerKey() {
        return customerKey;
    }

    /**
     * @return the cached remote configuration (CACHED) if there is one, else a bundle of the
     * fallback configurations with version DEFAULT_CONFIG_VERSION (DEFAULT); never a null bundle.
     */
    @NonNull
    public Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>> retrieveConfigurationFromCacheOrDefault(@NonNull Context context) {
        // Null when there is no entry, when the entry is for another customer key, when it is no
        // longer valid, or when any exception occurs while reading it.
        FetchedConfigurationBundle cached = readCache(context);
        if (cached != null) {
            // Storing the cached bundle here means the first remote fetch sends its version. A
            // fetched configuration with the same version is then reported as INVALID instead of
            // being applied again.
            cacheBundleReference.set(cached);
            return new Pair<>(cached, new Pair<>(ConfigurationState.CACHED,
                    "Cached remote config applied, version = " + cached.configurationVersion));
        }
        // The default bundle is not stored in cacheBundleReference. The next fetch therefore sends
        // an empty version, and any valid configuration counts as new.
        FetchedConfigurationBundle defaultBundle = new FetchedConfigurationBundle(
                TrackerConstants.DEFAULT_CONFIG_VERSION, fallbackConfigurationBundle);
        return new Pair<>(defaultBundle, new Pair<>(ConfigurationState.DEFAULT,
                "Default config applied, version = " + defaultBundle.configurationVersion));
    }

    /**
     * Fetches the remote configuration and hands the callback either a new valid bundle
     * (FETCHED, and it is cached) or a null bundle with INVALID and the reason (one of the
     * TrackerConstants.RC_INVALID_* messages). The callback runs on the fetcher's thread. A call
     * made while a fetch is running gets that fetch's result instead of the earlier caller.
     */
    public void retrieveConfigurationFromRemote(@NonNull Context context,
                                                @NonNull Consumer<Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>>> onFetchCallback) {
        try {
            ConfigurationFetcher fetcher = ConfigurationFetcher.getInstance(remoteConfiguration, customerKey, appName, FETCH_CALLBACK);
            FetchedConfigurationBundle cached = cacheBundleReference.get();
            // An empty version is sent when nothing is cached, for example on a first run or after
            // the default bundle was applied.
            fetcher.setRCV(cached != null ? cached.configurationVersion : "");
            // Registered before the executor starts, so a result delivered at once still finds
            // this request.
            pendingFetch.set(new PendingFetch(this, context, onFetchCallback));
            fetcher.remoteConfigFetchExecutor();
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in retrieveConfigurationFromRemote :: " + e.getLocalizedMessage(), e);
            // The caller still hears an answer, so it does not wait for one forever.
            PendingFetch fetch = pendingFetch.get();
            // Answers only when no request is waiting or the waiting one belongs to this call, so
            // a failure here never answers in place of a newer request. compareAndSet clears the
            // slot only if it still holds that same object.
            if (fetch == null || fetch.callback == onFetchCallback) {
                pendingFetch.compareAndSet(fetch, null);
                onFetchCallback.accept(invalid(TrackerConstants.RC_INVALID_NULL));
            }
        }
    }

    /**
     * Stops a running fetch and drops the fetcher, so the next fetch builds a new one.
     */
    public void cleanup() {
        try {
            PendingFetch fetch = pendingFetch.get();
            // Only this provider's request is cleared. A request from a newer provider is left in
            // place to receive its result.
            if (fetch != null && fetch.provider == this) {
                pendingFetch.compareAndSet(fetch, null);
            }
            ConfigurationFetcher.getInstance(remoteConfiguration, customerKey, appName, FETCH_CALLBACK).cleanup();
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in cleanup :: " + e.getLocalizedMessage());
        }
    }

    private void onFetched(@NonNull Context context,
                           @Nullable FetchedConfigurationBundle bundle,
                           @NonNull Consumer<Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>>> onFetchCallback) {
        Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>> result;
        // Read once, so the version check and the later update start from one snapshot.
        FetchedConfigurationBundle cached = cacheBundleReference.get();
        if (bundle == null) {
            // The fetch failed after its retries, or the server answered 304 Not Modified.
            result = invalid(TrackerConstants.RC_INVALID_NULL);
        } else if (!bundle.isSchemaCompatible()) {
            result = invalid(TrackerConstants.RC_INVALID_SCHEMA_INCOMPATIBLE);
        } else if (cached != null && cached.configurationVersion.equals(bundle.configurationVersion)) {
            result = invalid(TrackerConstants.RC_INVALID_SAME_VERSION_FETCHED);
        } else if (!bundle.hasValidNamespaces()) {
            result = invalid(TrackerConstants.RC_INVALID_NAME_SPACE);
        } else {
            // The cache is written before the reference is updated and before the callback runs. A
            // failed write is only logged, and the result is still FETCHED.
            writeCache(context, bundle);
            cacheBundleReference.set(bundle);
            result = new Pair<>(bundle, new Pair<>(ConfigurationState.FETCHED,
                    "Remote config applied, version = " + bundle.configurationVersion));
        }
        // Called exactly once for each delivered result, whether that result is valid or not.
        onFetchCallback.accept(result);
    }

    @NonNull
    private static Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>> invalid(@NonNull String message) {
        // The bundle is null in every INVALID result, so callers must check the state before they
        // use it.
        return new Pair<>(null, new Pair<>(ConfigurationState.INVALID, message));
    }

    @Nullable
    private FetchedConfigurationBundle readCache(@NonNull Context context) {
        try {
            // Uses the same preferences file and mode as writeCache, so the two always address the
            // same entry.
            SharedPreferences prefs = context.getSharedPreferences(TrackerConstants.CONVIVA_STORAGE_SPACE, Context.MODE_PRIVATE);
            String cache = prefs.getString(CACHE_KEY, null);
            if (cache == null) {
                return null;
            }
            JSONObject cacheJson = new JSONObject(cache);
            // A cache written under key A is skipped by a provider for key B, which then falls
            // back to the default bundle.
            if (!customerKey.equals(cacheJson.optString(CACHE_CUSTOMER_KEY, ""))) {
                Logger.d(TAG, "Cached remote config ignored as it is for another customer key");
                return null;
            }
            // getJSONObject throws when "config" is missing or is not an object. The catch then
            // treats the cache as absent.
            FetchedConfigurationBundle bundle = new FetchedConfigurationBundle(appName, cacheJson.getJSONObject(CACHE_CONFIG));
            // The cache only holds valid configurations, but an SDK update may no longer read them.
            if (!bundle.isSchemaCompatible() || !bundle.hasValidNamespaces()) {
                Logger.d(TAG, "Cached remote config ignored as it is no longer valid");
                return null;
            }
            return bundle;
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in readCache :: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * commit() is synchronous; this runs on the fetcher's background thread.
     */
    @SuppressLint("ApplySharedPref")
    private void writeCache(@NonNull Context context, @NonNull FetchedConfigurationBundle bundle) {
        try {
            // A default bundle has no source JSON, so it is never cached.
            String sourceJson = bundle.getSourceJson();
            if (sourceJson == null) {
                return;
            }
            JSONObject cacheJson = new JSONObject();
            cacheJson.put(CACHE_CUSTOMER_KEY, customerKey);
            // The source is parsed back into an object, so the entry nests it as JSON rather than
            // as an escaped string.
            cacheJson.put(CACHE_CONFIG, new JSONObject(sourceJson));
            SharedPreferences prefs = context.getSharedPreferences(TrackerConstants.CONVIVA_STORAGE_SPACE, Context.MODE_PRIVATE);
            // The entry and the time it was written go into one edit, so they are stored together.
            prefs.edit()
                    .putString(CACHE_KEY, cacheJson.toString())
                    .putLong(TrackerConstants.CONVIVA_STORAGE_LAST_CACHED_REMOTE_CONFIG_TIMESTAMP_KEY, System.currentTimeMillis())
                    .commit();
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in writeCache :: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Links a result to the provider, context and callback of the waiting request. The failure
     * path in retrieveConfigurationFromRemote compares callbacks by identity.
     */
    private static class PendingFetch {
        @NonNull
        final ConfigurationProvider provider;
        @NonNull
        final Context context;
        @NonNull
        final Consumer<Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>>> callback;

        PendingFetch(@NonNull ConfigurationProvider provider,
                     @NonNull Context context,
                     @NonNull Consumer<Pair<FetchedConfigurationBundle, Pair<ConfigurationState, String>>> callback) {
            this.provider = provider;
            this.context = context;
            this.callback = callback;
        }
    }
}
