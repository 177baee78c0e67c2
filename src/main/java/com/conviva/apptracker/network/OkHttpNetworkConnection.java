/*
 * Turns Request objects into OkHttp calls and runs them in parallel on the HTTP executor. Once all
 * have finished, it reports one RequestResult per request, in request order, to the optional
 * callback. Each connection fixes its method, its full URI and a client derived from the shared
 * base with its own timeouts. Every response is checked for a remote config version header, and a
 * change from the last version seen is posted through NotificationCenter. That last version is
 * shared by all connections under a static lock. A failed send gives a result with status -1
 * instead of an exception, whether it failed on I/O, threw, or could not be scheduled.
 */
package com.conviva.apptracker.network;

import android.net.TrafficStats;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.emitter.EmitterCompleteCallback;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.payload.JsonConverter;
import com.conviva.apptracker.payload.Payload;
import com.conviva.apptracker.payload.TrackerPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link NetworkConnection} over OkHttp. POST requests go to endpoint + "/" + (customPostPath
 * or TrackerConstants.CONVIVA_PROTOCOL_VERSION) with the JSON body
 * {"schema": SCHEMA_PAYLOAD_DATA, "data": [events]}; GET requests go to the same path with the
 * event's fields as query parameters. Each event gets "stm" (send time in ms) just before it is
 * sent. Requests run on Executor.getHTTPExecutor.
 */
public class OkHttpNetworkConnection implements NetworkConnection {

    private static final String TAG = OkHttpNetworkConnection.class.getSimpleName();

    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_DATA = "data";
    private static final String KEY_SENT_TIMESTAMP = "stm";
    private static final String HEADER_REMOTE_CONFIG_VERSION = "rcv";
    /**
     * MediaType.get throws on a malformed content type, so a bad POST_CONTENT_TYPE would fail when
     * the class loads.
     */
    private static final MediaType JSON = MediaType.get(TrackerConstants.POST_CONTENT_TYPE);

    /**
     * Status code of a result whose request got no response.
     */
    private static final int NO_RESPONSE = -1;

    /**
     * One base client, so the connections share OkHttp's connection pool and threads.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    /**
     * The last remote config version a collector response carried; null when none or cleared.
     */
    @Nullable
    private static String lastRcv;
    /**
     * Every connection reads and writes lastRcv from the HTTP threads. The compare and the update
     * in checkRemoteConfigVersion happen together under this lock, so two responses bringing the
     * same new version notify only once.
     */
    private static final Object rcvLock = new Object();

    @NonNull
    private final HttpMethod httpMethod;
    @NonNull
    private final String uriString;
    @NonNull
    private final OkHttpClient client;

    /**
     * @param endpoint       the collector endpoint; "https://" is added when it has no scheme
     * @param method         the HTTP method used to send events
     * @param customPostPath a path replacing the default one, or null
     * @param timeoutMillis  connect, read and write timeout in milliseconds
     */
    public OkHttpNetworkConnection(@NonNull String endpoint,
                                   @NonNull HttpMethod method,
                                   @Nullable String customPostPath,
                                   int timeoutMillis) {
        this.httpMethod = method;
        this.uriString = buildUriString(withScheme(endpoint), customPostPath);
        // newBuilder shares the base client's connection pool and dispatcher. A timeout of zero or
        // less keeps the base client's timeouts.
        OkHttpClient.Builder builder = BASE_CLIENT.newBuilder();
        if (timeoutMillis > 0) {
            builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        this.client = builder.build();
    }

    // --- Static

    /**
     * Forgets the last remote config version seen, so the next collector response carrying one
     * notifies again.
     */
    public static void clearRCV() {
        synchronized (rcvLock) {
            lastRcv = null;
        }
    }

    // --- NetworkConnection

    @Override
    public void sendRequestsAsync(@NonNull List<Request> requests) {
        // This takes the same sending path with no callback, so the results are discarded once
        // every request finishes.
        sendRequestsAsyncAwaitResults(requests, null);
    }

    @Override
    public void sendRequestsAsyncAwaitResults(@NonNull List<Request> requests,
                                              @Nullable EmitterCompleteCallback callback) {
        final int count = requests.size();
        // An empty list completes at once, on the calling thread, with an empty result list.
        if (count == 0) {
            if (callback != null) {
                callback.onComplete(new ArrayList<>());
            }
            return;
        }
        // The requests run in parallel; the last one to finish hands all results, in the order
        // of the requests, to the callback.
        final RequestResult[] results = new RequestResult[count];
        // This counts the requests not yet finished. Whichever thread brings it to zero delivers
        // the callback, which may be an HTTP thread or the calling thread if scheduling failed.
        final AtomicInteger remaining = new AtomicInteger(count);
        for (int i = 0; i < count; i++) {
            final int index = i;
            final Request request = requests.get(i);
            Runnable task = () -> {
                RequestResult result;
                try {
                    result = send(request);
                } catch (Throwable t) {
                    Logger.e(TAG, "Request failed: " + t.getLocalizedMessage(), t);
                    result = new RequestResult(NO_RESPONSE, request.oversize, request.emitterEventIds);
                }
                complete(results, index, result, remaining, callback);
            };
            try {
                Executor.getHTTPExecutor(TAG).execute(task);
            } catch (Exception e) {
                Logger.e(TAG, "Request could not be scheduled: " + e.getLocalizedMessage());
                complete(results, index, new RequestResult(NO_RESPONSE, request.oversize, request.emitterEventIds),
                        remaining, callback);
            }
        }
    }

    @NonNull
    @Override
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    @NonNull
    @Override
    public Uri getUri() {
        return Uri.parse(uriString);
    }

    // --- Private

    private static void complete(@NonNull RequestResult[] results,
                                 int index,
                                 @NonNull RequestResult result,
                                 @NonNull AtomicInteger remaining,
                                 @Nullable EmitterCompleteCallback callback) {
        // Locking on the array makes each slot written by an HTTP thread visible to the thread
        // that later copies the array.
        synchronized (results) {
            results[index] = result;
        }
        // decrementAndGet returns zero to exactly one caller, so the callback runs once even when
        // the last requests finish together.
        if (remaining.decrementAndGet() == 0 && callback != null) {
            List<RequestResult> list;
            synchronized (results) {
                list = new ArrayList<>(Arrays.asList(results));
            }
            // A callback that throws is logged, so its exception does not escape into the
            // executor's thread.
            try {
                callback.onComplete(list);
            } catch (Exception e) {
                Logger.e(TAG, "Exception in the send callback: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Sends one request on the calling thread.
     */
    @NonNull
    private RequestResult send(@NonNull Request request) {
        // The builder is picked from the connection's method, not from the request. A batch
        // request on a GET connection is therefore sent as one GET, with its "schema" and "data"
        // as query parameters.
        okhttp3.Request httpRequest = httpMethod == HttpMethod.GET
                ? buildGetRequest(request)
                : buildPostRequest(request);
        int code = NO_RESPONSE;
        // The SDK's own traffic is tagged, as the remote config fetch does.
        TrafficStats.setThreadStatsTag(TrackerConstants.TRAFFIC_STATS_TAG);
        try (Response response = client.newCall(httpRequest).execute()) {
            code = response.code();
            Logger.d(TAG, "Request to " + httpRequest.url() + " returned " + code);
            checkRemoteConfigVersion(response);
        } catch (IOException e) {
            Logger.e(TAG, "Request to " + httpRequest.url() + " failed: " + e.getLocalizedMessage());
        } finally {
            TrafficStats.clearThreadStatsTag();
        }
        // Any HTTP status, including 4xx and 5xx, is passed on unchanged. Judging success is left
        // to whoever reads the result.
        return new RequestResult(code, request.oversize, request.emitterEventIds);
    }

    @NonNull
    private okhttp3.Request buildPostRequest(@NonNull Request request) {
        // Every event of the batch gets the same send time, taken while the body is built just
        // before the call.
        String sentTimestamp = String.valueOf(System.currentTimeMillis());
        Map<String, Object> map = request.payload.getMap();
        Object data = map.get(KEY_DATA);
        List<Map<String, Object>> events = new ArrayList<>();
        // A payload counts as a batch only when its schema equals SCHEMA_PAYLOAD_DATA and its data
        // is a List. Items that are neither maps nor Payloads are dropped without a log.
        if (TrackerConstants.SCHEMA_PAYLOAD_DATA.equals(map.get(KEY_SCHEMA)) && data instanceof List) {
            // A batch: every event gets a copy with its send time.
            for (Object item : (List<?>) data) {
                if (item instanceof Map) {
                    events.add(withSentTimestamp((Map<?, ?>) item, sentTimestamp));
                } else if (item instanceof Payload) {
                    events.add(withSentTimestamp(((Payload) item).getMap(), sentTimestamp));
                }
            }
        } else {
            // A single event: wrapped as a batch of one.
            events.add(withSentTimestamp(map, sentTimestamp));
        }
        // A new body is built every time and each event is a copy, so adding "stm" never changes
        // the request's own payload.
        TrackerPayload body = new TrackerPayload();
        body.add(KEY_SCHEMA, TrackerConstants.SCHEMA_PAYLOAD_DATA);
        body.add(KEY_DATA, events);
        return new okhttp3.Request.Builder()
                .url(uriString)
                .header("Content-Type", TrackerConstants.POST_CONTENT_TYPE)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
    }

    @NonNull
    private okhttp3.Request buildGetRequest(@NonNull Request request) {
        // HttpUrl.get throws IllegalArgumentException for a URI it cannot parse. send does not
        // catch it, so the task's Throwable handler turns it into NO_RESPONSE.
        HttpUrl baseUrl = HttpUrl.get(uriString);
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
        Map<String, Object> event = withSentTimestamp(request.payload.getMap(),
                String.valueOf(System.currentTimeMillis()));
        for (Map.Entry<String, Object> entry : event.entrySet()) {
            Object value = entry.getValue();
            // Null values are left out of the query instead of being sent as "null".
            if (value == null) {
                continue;
            }
            // Maps, lists, payloads and self-describing JSONs go as JSON text, the rest as text.
            Object json = JsonConverter.toJsonValue(value);
            // A map value is sent as its JSON text and the number 42 as the text "42". OkHttp
            // URL-encodes both.
            String text = json instanceof JSONObject || json instanceof JSONArray
                    ? JsonConverter.toJsonText(value)
                    : String.valueOf(json);
            urlBuilder.addQueryParameter(entry.getKey(), text);
        }
        return new okhttp3.Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
    }

    @NonNull
    private static Map<String, Object> withSentTimestamp(@NonNull Map<?, ?> event, @NonNull String sentTimestamp) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : event.entrySet()) {
            // Null keys are skipped because they have no name to send. Other keys become strings,
            // so an Integer key 5 becomes "5".
            if (entry.getKey() != null) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        // stm is put last, so a "stm" already in the event is overwritten with the current send
        // time.
        copy.put(KEY_SENT_TIMESTAMP, sentTimestamp);
        return copy;
    }

    /**
     * Posts CONVIVA_REMOTE_CONFIG_FETCH_EVENT {"rcv": version} when the response carries a remote
     * config version different from the last one seen.
     */
    private static void checkRemoteConfigVersion(@NonNull Response response) {
        String rcv = response.header(HEADER_REMOTE_CONFIG_VERSION);
        // A missing or empty header leaves lastRcv unchanged, so a later response with the same
        // version is still recognised as already seen.
        if (rcv == null || rcv.isEmpty()) {
            return;
        }
        synchronized (rcvLock) {
            if (rcv.equals(lastRcv)) {
                return;
            }
            lastRcv = rcv;
        }
        // The notification is posted after the lock is released, so observers never run while this
        // thread holds rcvLock.
        Logger.d(TAG, "New remote config version from the collector: " + rcv);
        Map<String, Object> data = new HashMap<>();
        data.put("rcv", rcv);
        NotificationCenter.postNotification(ConvivaAppAnalytics.CONVIVA_REMOTE_CONFIG_FETCH_EVENT, data);
    }

    @NonNull
    private static String withScheme(@NonNull String endpoint) {
        String trimmed = endpoint.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    @NonNull
    private static String buildUriString(@NonNull String endpoint, @Nullable String customPostPath) {
        String base = endpoint;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String path = customPostPath != null && !customPostPath.isEmpty()
                ? customPostPath
                : TrackerConstants.CONVIVA_PROTOCOL_VERSION;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }
}
