/*
 * Downloads the remote configuration JSON for the tracker and hands the parsed result, or null, to
 * the callback given at creation. remoteConfigFetchExecutor starts a fetch only when none is
 * active, and performRequest sends an asynchronous GET through a freshly built OkHttp client.
 * onResponse or onFailure then either parses the body, treats a 304 as no change, or schedules a
 * retry with a growing delay. The static isFetchingActive flag gates every step, so callbacks
 * arriving after reset or cleanup are ignored. On success, on a 304, or after three attempts,
 * resetAndProvideCallback reports the outcome and clears the attempt count, the timer and the
 * flag.
 */
package com.conviva.apptracker.internal.remoteconfiguration;

import android.net.TrafficStats;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.conviva.apptracker.BuildConfig;
import com.conviva.apptracker.configuration.RemoteConfiguration;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.ConvivaTimerManager;
import com.conviva.apptracker.internal.utils.ConvivaTimerTask;
import com.conviva.apptracker.network.OkHttpNetworkConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes the Remote Configuration fetch request
 */
public class ConfigurationFetcher implements Callback {
    private final String TAG = ConfigurationFetcher.class.getSimpleName();
    @NonNull private final RemoteConfiguration remoteConfiguration;
    @NonNull private final Consumer<FetchedConfigurationBundle> onFetchCallback;
    @NonNull private final String customerKey;
    @NonNull private final String appName;

    /**
     * Default base for the built endpoint; the system property "conviva.remoteConfigDomain"
     * overrides it when set.
     */
    private static final String REMOTE_CONFIG_S3_BUCKET_DOMAIN = "https://config.example";
    private static final String SENSOR_NAME = "android";
    private static final String REMOTE_CONFIG_FILE_NAME = "remote_config.json";
    /**
     * Shared instance, kept until cleanup sets it back to null.
     */
    private static ConfigurationFetcher sInstance;
    /**
     * Static, so it is shared across every instance. It is true from the start of a fetch until
     * reset, and each callback and retry checks it before doing any work.
     */
    private static final AtomicBoolean isFetchingActive = new AtomicBoolean(false);
    /**
     * Counts the requests sent in the current fetch. performRequest raises it before each send,
     * and reset sets it back to 0.
     */
    private final AtomicInteger attempts = new AtomicInteger(0);
    private OkHttpClient client;
    private ConvivaTimerTask exponentialBackOffTimer;
    /**
     * Last value passed to setRCV. When not empty, it is sent as If-None-Match so the server can
     * answer 304.
     */
    private String rcv = "";

    /**
     * Joins the parts with slashes: the domain, "android", customerKey,
     * BuildConfig.TRACKER_VERSION and "remote_config.json". For example, customer key "k" gives
     * android/k/VERSION/remote_config.json after the domain, where VERSION is the tracker version.
     */
    private String createRemoteConfigPathForSensorCustomerKeyVersion() {
        StringBuilder remoteConfigEndpointPath = new StringBuilder();
        remoteConfigEndpointPath.append(System.getProperty("conviva.remoteConfigDomain", REMOTE_CONFIG_S3_BUCKET_DOMAIN))
                .append("/").append(SENSOR_NAME).append("/").append(customerKey)
                .append("/").append(BuildConfig.TRACKER_VERSION).append("/").append(REMOTE_CONFIG_FILE_NAME);
        return remoteConfigEndpointPath.toString();
    }

    public static ConfigurationFetcher getInstance(@NonNull final RemoteConfiguration remoteConfiguration, @NonNull final String customerKey, @NonNull final String appName, @NonNull final Consumer<FetchedConfigurationBundle> onFetchCallback) {
        // The first call's arguments are kept. Later calls ignore their arguments and return the
        // existing instance, until cleanup clears it.
        if(sInstance == null) {
            sInstance = new ConfigurationFetcher(remoteConfiguration, customerKey, appName, onFetchCallback);
        }
        return sInstance;
    }

    /**
     * Fetches the JSON Configuration form the remote configuration endpoint.
     */
    public void remoteConfigFetchExecutor() {
        // compareAndSet lets only one caller switch the flag from false to true. A second call
        // while a fetch is running, including during its retries, therefore does nothing.
        if(isFetchingActive.compareAndSet(false, true)) {
            Logger.d(TAG, "remoteConfigFetchExecutor started as isFetchingActive = " +  isFetchingActive.get());
            performRequest(remoteConfiguration.endpoint);
        } else {
            Logger.d(TAG, "remoteConfigFetchExecutor ignored as isFetchingActive = " +  isFetchingActive.get());
        }
    }

    @Override
    public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
        // The retry runs on the single-thread executor rather than on OkHttp's callback thread.
        if(isFetchingActive.get()) {
            Logger.trackDiagnosticInfo(TAG, "Exception in onFailure :: "+ e.getLocalizedMessage(), e.fillInStackTrace());
            Executor.executeSingleThreadExecutor("onFailure", this::retryRemoteConfigFetch);
        } else {
            Logger.trackDiagnosticInfo(TAG, "onFailure ignored as isFetchingActive = " +  isFetchingActive.get(), e.fillInStackTrace());
        }
    }

    /**
     * Handles the response of the configuration fetch request made to remote endpoint.
     * (Note: Callback happens on background thread)
     * @param call The Request associated with the fetch call.
     * @param response The response with Configuration JSON as a body.
     */
    @Override
    public void onResponse(@NonNull final Call call, @NonNull final Response response) {
        if(isFetchingActive.get()) {
            Logger.d(TAG, "onResponse start");
            // Body handling moves off the OkHttp callback thread onto Executor's single-thread
            // executor.
            Executor.executeSingleThreadExecutor("onResponse", () -> {
                // try-with-resources closes the body on every path, including the early return for
                // 304.
                try(ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        Logger.trackDiagnosticInfo(TAG, "Remote config request is successful - " + response.code());
                        // If the body is not valid JSON, or FetchedConfigurationBundle rejects it
                        // with a JSONException, the exception lands in the catch below, which
                        // retries.
                        FetchedConfigurationBundle fetchedConfigurationBundle = resolveRequest(new JSONObject(body.string()));
                        resetAndProvideCallback(fetchedConfigurationBundle);
                    } else {
                        // A 304 means the copy matching the sent If-None-Match is still current.
                        // The fetch ends with a null bundle and no retry.
                        if(response.code() == HttpURLConnection.HTTP_NOT_MODIFIED){
                            Logger.trackDiagnosticInfo(TAG, "Remote config not modified - " + response.code());
                            resetAndProvideCallback(null);
                            return;
                        }
                        Logger.trackDiagnosticInfo(TAG, "Remote config request is not successful - " + response.code());
                        // Any other non-success code, or a success with a null body, counts as a
                        // failed attempt.
                        retryRemoteConfigFetch();
                    }
                } catch(Exception e) {
                    Logger.trackDiagnosticInfo(TAG, "Exception in onResponse :: "+ e.getLocalizedMessage(), e.fillInStackTrace());
                    retryRemoteConfigFetch();
                } finally {
                    Logger.d(TAG, "onResponse end");
                }
            });
        } else {
            Logger.d(TAG, "onResponse ignored as isFetchingActive = " +  isFetchingActive.get());
            // The body is never read here, so the response is closed to release its connection.
            response.close();
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ConfigurationFetcher(@NonNull final RemoteConfiguration remoteConfiguration, @NonNull final String customerKey, @NonNull final String appName, @NonNull final Consumer<FetchedConfigurationBundle> onFetchCallback) {
        this.remoteConfiguration = remoteConfiguration;
        this.customerKey = customerKey;
        this.appName = appName;
        this.onFetchCallback = onFetchCallback;
        try {
            URI uri = new URI(this.remoteConfiguration.endpoint);
            final String endpointDomain = uri.getHost();
            // An endpoint whose host is "default" is replaced by the built path. This changes the
            // endpoint field of the RemoteConfiguration passed in, so later reads of that field
            // see the built path. If the endpoint cannot be parsed as a URI, the exception is
            // logged and the endpoint stays as given.
            if ("default".equals(endpointDomain)) {
                remoteConfiguration.endpoint = createRemoteConfigPathForSensorCustomerKeyVersion();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in ConfigurationFetcher :: " + e.getLocalizedMessage());
        }
    }

    private void performRequest(@NonNull final String endpoint) {
        // A retry scheduled before a reset finds the flag false and stops here.
        if(isFetchingActive.get()) {
            try {
                Logger.d(TAG, "performRequest for endpoint: "+ endpoint);
                // Raised before anything can fail, so an exception below still counts as an
                // attempt when retryRemoteConfigFetch checks the count.
                attempts.getAndIncrement();
                java.util.logging.Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);
                // Round-trips the endpoint through Android's Uri parser to get the string used as
                // the request URL.
                final Uri.Builder uriBuilder = Uri.parse(endpoint).buildUpon();
                final String uri = uriBuilder.build().toString();
                // A new dispatcher and client are built for every attempt, and client is replaced
                // each time, after the previous client's idle connections are closed.
                if (client != null) {
                    client.connectionPool().evictAll();
                }
                // The dispatcher's concurrency caps follow Executor's thread count.
                Dispatcher dispatcher = new Dispatcher(Executor.getHTTPExecutor(TAG));
                dispatcher.setMaxRequests(Executor.getThreadCount());
                dispatcher.setMaxRequestsPerHost(Executor.getThreadCount());
                client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).addInterceptor(chain -> {
                            // Tags the network thread's traffic with the tracker's stats tag,
                            // because the call runs on a dispatcher thread rather than this one.
                            TrafficStats.setThreadStatsTag(TrackerConstants.TRAFFIC_STATS_TAG);
                            return chain.proceed(chain.request());
                        }).dispatcher(dispatcher).build();
                final Request.Builder requestBuilder = new Request.Builder().url(uri).get();
                addEtagHeader(requestBuilder);
                final Request request = requestBuilder.build();
                // Tags this thread as well. The finally block clears the tag whether or not the
                // enqueue succeeded.
                TrafficStats.setThreadStatsTag(TrackerConstants.TRAFFIC_STATS_TAG);
                Logger.trackDiagnosticInfo(TAG, "Remote config fetch attempt");
                // enqueue returns at once; the outcome arrives later through onResponse or
                // onFailure on this object.
                client.newCall(request).enqueue(this);
            } catch (Exception e) {
                Logger.trackDiagnosticInfo(TAG, "Exception in performRequest ::  "+ e.getLocalizedMessage(), e.getCause());
                retryRemoteConfigFetch();
            } finally {
                TrafficStats.clearThreadStatsTag();
            }
        } else {
            Logger.d(TAG, "performRequest ignored as isFetchingActive = " +  isFetchingActive.get());
        }
    }

    /**
     * Resets the fetch state first, so any later callback is ignored. It then cancels calls,
     * empties the client's connection pool, closes its cache and drops the shared instance. The
     * next getInstance call therefore builds a new fetcher with new arguments.
     */
    public void cleanup() {
        try {
            reset();
            if (client != null) {
                client.dispatcher().cancelAll();
                client.connectionPool().evictAll();
                Cache cache = client.cache();
                if (cache != null) {
                    try {
                        cache.close();
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception caught in cleanup cache.close :: " + e.getLocalizedMessage());
                    }
                }
                client = null;
            }
            sInstance = null;
        } catch (Exception e){
            Logger.e(TAG, "Exception caught in cleanup :: "+ e.getLocalizedMessage());
        }
    }

    private FetchedConfigurationBundle resolveRequest(@NonNull final JSONObject json) throws JSONException {
        return new FetchedConfigurationBundle(appName, json);
    }

    /**
     * The delay grows with the attempt count. After attempt 1 the next request waits 5000 ms, and
     * after attempt 2 it waits 10000 ms. After attempt 3 the count reaches MAX_RETRIES, so the
     * fetch gives up with a null callback, which makes three requests in all.
     */
    private void retryRemoteConfigFetch() {
        try {
            if(isFetchingActive.get()) {
            final int attempt = attempts.get();
            Logger.d(TAG, "retryRemoteConfigFetch attempts till now = " + attempt);
            final int MAX_RETRIES = 3;
            if (attempt < MAX_RETRIES) {
                final long EXPONENTIAL_BACKOFF = 5000L;
                // Stopping any earlier timer first keeps at most one retry pending.
                ConvivaTimerManager.stopTimer(exponentialBackOffTimer);
                exponentialBackOffTimer = ConvivaTimerManager.schedule("retryRemoteConfigFetch", attempt * EXPONENTIAL_BACKOFF, TimeUnit.MILLISECONDS,
                        () -> performRequest(remoteConfiguration.endpoint));
            } else {
                final String message = "Remote Config not applied as the " + MAX_RETRIES + " attempts are exhausted";
                Logger.trackDiagnosticInfo(TAG, message);
                resetAndProvideCallback(null);
                OkHttpNetworkConnection.clearRCV();
                }
            }
        } catch (Exception e) {
            Logger.trackDiagnosticInfo(TAG, "Exception in retryRemoteConfigFetch :: " + e.getLocalizedMessage(), e.fillInStackTrace());
            // If scheduling itself fails, the fetch ends with a null bundle rather than staying
            // active.
            resetAndProvideCallback(null);
        }
    }

    /**
     * The new value takes effect on the next request built by performRequest, not on one already
     * sent.
     */
    public void setRCV(String rcv) {
        this.rcv = rcv;
    }

    private void addEtagHeader(Request.Builder requestBuilder) {
        try {
            if(!TextUtils.isEmpty(rcv)) {
                requestBuilder.header("If-None-Match", rcv);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in addEtagHeader :: " + e.getLocalizedMessage());
        }
    }

    private void resetAndProvideCallback(@Nullable final FetchedConfigurationBundle bundle) {
        Logger.d(TAG, "resetAndProvideCallback bundle = " +  bundle);
        // The callback runs before reset, so the flag is still true while it runs and any fetch
        // started from inside the callback is ignored.
        onFetchCallback.accept(bundle);
        reset();
    }
    /**
     * Stops any pending retry, zeroes the attempt count and clears the flag, with the flag cleared
     * last.
     */
    private void reset() {
        ConvivaTimerManager.stopTimer(exponentialBackOffTimer);
        exponentialBackOffTimer = null;
        attempts.set(0);
        isFetchingActive.set(false);
    }
}
