/*
 * Sends real HTTP calls through an instrumented OkHttp client and instrumented HttpURLConnections
 * to a local MockWebServer, then checks the network request events the collector receives.
 * startApp sets a dispatcher that picks its answer by path prefix. It then creates a tracker with
 * the tracking JSON in CONFIG and traceparent generation for /traced, and instruments the shared
 * client. Events arrive asynchronously, so nextNetworkEvent buffers every cv/nr event of a batch
 * and hands them out one at a time, in arrival order. That something was not reported is shown by
 * making a later request and asserting that the next event belongs to it.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.conviva.apptracker.configuration.NetworkRequestTrackingConfiguration;
import com.conviva.apptracker.configuration.TraceparentGenerationConfiguration;
import com.conviva.instrumentation.tracker.NetworkRequestConfig;
import com.conviva.instrumentation.tracker.OkHttp3Instrumentation;
import com.conviva.instrumentation.tracker.UrlConnectionInstrumentation;
import com.conviva.instrumentation.tracker.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The app's requests through an instrumented OkHttp client and HttpURLConnection, to a MockWebServer backend. */
@RunWith(RobolectricTestRunner.class)
public class NetworkInstrumentationTest extends TestSupport {

    /**
     * Blocklists /private and limits queries to 12 characters and bodies to 1 KB (reported as
     * maxBodySizeToParse 1000). For /orders it collects only the request body key item, the
     * response body key ok and the query key q. It blocks requests whose path starts with /health
     * when the status equals 200.
     */
    private static final String CONFIG = "{\"enabled\":true,\"blocklist\":[\"/private\"],\"maxQueryLength\":12,\"rbl\":1,"
            + "\"collectattr\":[{\"conditions\":[{\"targetUrl\":[\"/orders\"]}],\"rqb\":[\"item\"],\"rsb\":[\"ok\"],\"rqq\":[\"q\"]}],"
            + "\"block\":[{\"req\":{\"key\":\"path\",\"op\":\"sw\",\"val\":\"/health\"},\"opt\":{\"key\":\"rsc\",\"op\":\"==\",\"val\":200}}]}";
    private static final MediaType JSON = MediaType.get("application/json");

    private final MockWebServer app = new MockWebServer();
    /**
     * Network events already read from the collector but not yet returned. One collector batch can
     * hold several of them.
     */
    private final ArrayDeque<JSONObject> received = new ArrayDeque<>();
    private OkHttpClient client;

    @Before
    public void startApp() throws Exception {
        // Every path gets the same JSON body. /drop closes the socket after reading the request,
        // /missing answers 404, /health/down answers 503 and all other paths answer 200.
        app.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/drop")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                int code = path.startsWith("/missing") ? 404 : path.startsWith("/health/down") ? 503 : 200;
                return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                        .setBody("{\"ok\":true,\"secret\":7}");
            }
        });
        app.start();
        // Traceparent generation targets only /traced. Requests to other paths must go out without
        // the header.
        createTracker(new NetworkRequestTrackingConfiguration(new JSONObject(CONFIG)),
                new TraceparentGenerationConfiguration().targetUrl(new HashSet<>(Arrays.asList("/traced"))));
        client = OkHttp3Instrumentation.instrumentOkHttpClient(new OkHttpClient());
    }

    @After
    public void stopApp() throws Exception {
        app.shutdown();
    }

    @Test
    public void okHttpRequestsBecomeNetworkEvents() throws Exception {
        get("/orders?q=1");
        // The GET to /orders gets rqq with q and an rsb filtered down to the ok key, so secret is
        // dropped. It has no rqb, since a GET has no body.
        JSONObject get = nextNetworkEvent();
        assertEquals(url("/orders?q=1"), get.getString("targetUrl"));
        assertEquals("GET", get.getString("method"));
        assertEquals(200, get.getInt("responseStatusCode"));
        assertTrue(get.getLong("duration") >= 0);
        assertEquals("{\"q\":\"1\"}", get.getJSONObject("rqq").toString());
        assertEquals("{\"ok\":true}", get.getJSONObject("rsb").toString());
        assertFalse(get.has("rqb"));
        // /orders is not a traceparent target, so no header is added.
        assertNull(takeAppRequest("/orders?q=1").getHeader("traceparent"));

        post(app.url("/orders"), "{\"item\":\"book\",\"n\":2}");
        JSONObject post = nextNetworkEvent();
        assertEquals("POST", post.getString("method"));
        // Only the collected key item survives in rqb; n is dropped.
        assertEquals("{\"item\":\"book\"}", post.getJSONObject("rqb").toString());

        // No collect attributes for this URL: no bodies, headers or query.
        post(app.url("/notes?q=1"), "{\"item\":\"pen\"}");
        JSONObject notes = nextNetworkEvent();
        assertEquals(url("/notes?q=1"), notes.getString("targetUrl"));
        assertFalse(notes.has("rqb") || notes.has("rsb") || notes.has("rqq") || notes.has("rqh"));

        get("/traced");
        // The added header has the traceparent layout: version 00, a 32-hex trace id, a 16-hex
        // parent id and flags 00. The same value is reported in rqh.
        String sent = takeAppRequest("/traced").getHeader("traceparent");
        assertTrue(sent, sent.matches("00-[0-9a-f]{32}-[0-9a-f]{16}-00"));
        assertEquals(sent, nextNetworkEvent().getJSONObject("rqh").getString("traceparent"));
    }

    @Test
    public void urlConnectionRequestsBecomeNetworkEvents() throws Exception {
        HttpURLConnection get = open("/orders?q=2");
        assertEquals(200, get.getResponseCode());
        // The app still reads the full, unfiltered body; filtering applies only to the reported
        // event.
        assertEquals("{\"ok\":true,\"secret\":7}", read(get.getInputStream()));

        HttpURLConnection post = open("/orders");
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        OutputStream out = post.getOutputStream();
        // Written in two pieces, so the reported rqb must join every chunk written to the stream.
        out.write("{\"item\":".getBytes());
        out.write("\"pen\"}".getBytes());
        out.close();
        assertEquals(200, post.getResponseCode());
        read(post.getInputStream());
        post.disconnect();

        // The static openStream and getContent wrappers are reported like connections opened
        // through instrument.
        read(UrlConnectionInstrumentation.openStream(new URL(url("/orders?q=3"))));
        read((InputStream) UrlConnectionInstrumentation.getContent(new URL(url("/orders?q=4"))));

        // The server receives the joined body unchanged.
        assertEquals("{\"item\":\"pen\"}", takeAppRequest("/orders").getBody().readUtf8());
        // Events for all four requests are read only now, and must come in the order the requests
        // were made.
        JSONObject first = nextNetworkEvent();
        assertEquals(url("/orders?q=2"), first.getString("targetUrl"));
        assertEquals("GET", first.getString("method"));
        assertEquals(200, first.getInt("responseStatusCode"));
        assertEquals("{\"q\":\"2\"}", first.getJSONObject("rqq").toString());
        assertEquals("{\"ok\":true}", first.getJSONObject("rsb").toString());
        JSONObject second = nextNetworkEvent();
        assertEquals("POST", second.getString("method"));
        assertEquals("{\"item\":\"pen\"}", second.getJSONObject("rqb").toString());
        // One event per request, in order.
        assertEquals(url("/orders?q=3"), nextNetworkEvent().getString("targetUrl"));
        assertEquals(url("/orders?q=4"), nextNetworkEvent().getString("targetUrl"));
    }

    @Test
    public void onlyAllowedRequestsAndAllowedPartsAreReported() throws Exception {
        get("/private/a");
        // Blocked requests are made through both clients.
        read(open("/private/b").getInputStream());
        // The SDK's own traffic to the collector.
        post(collector.url("/ctp"), "{\"data\":[]}");
        get("/health");
        read(open("/health").getInputStream());
        // Gives the SDK time to send any report of the blocked requests, the collector post and
        // the two /health calls with status 200. If /health/down is the next event, none of those
        // was reported.
        settle();
        get("/health/down");
        JSONObject down = nextNetworkEvent();
        assertEquals(url("/health/down"), down.getString("targetUrl"));
        assertEquals(503, down.getInt("responseStatusCode"));

        // Over the query and body limits (maxQueryLength 12, rbl 1 KB).
        get("/orders?q=0123456789ab");
        // q=0123456789ab is 14 characters, over the limit of 12, so rqq is left out while the
        // event itself is still sent.
        assertFalse(nextNetworkEvent().has("rqq"));
        // 1000 padding characters push the body past the 1000-byte limit, so rqb is left out even
        // though item is a collected key.
        char[] padding = new char[1000];
        Arrays.fill(padding, 'x');
        post(app.url("/orders"), "{\"item\":\"book\",\"pad\":\"" + new String(padding) + "\"}");
        assertFalse(nextNetworkEvent().has("rqb"));

        // getConfigInfoFor shows how a URL is judged. /traced gets a traceparent id and request
        // body collection with a 1000-byte limit.
        Map<String, Object> traced = Utils.getConfigInfoFor(url("/traced"));
        assertEquals(true, traced.get("isTraceparentEnabled"));
        assertNotNull(traced.get("traceparentId"));
        assertEquals(true, traced.get("isRQBCollectionEnabled"));
        assertEquals(1000, traced.get("maxBodySizeToParse"));
        // The blocklist wins over the traceparent target, and /orders is not a target at all.
        assertEquals(false, Utils.getConfigInfoFor(url("/private/traced")).get("isTraceparentEnabled"));
        assertEquals(false, Utils.getConfigInfoFor(url("/orders")).get("isTraceparentEnabled"));

        // The same text judged as another field is not given the first answer from the cache.
        assertTrue(NetworkRequestConfig.isAllowedToTrack("/health/x", "targetUrl").second instanceof Utils.BlockConditions);
        // Judged as url, the /health rule does not apply, so the second value is not
        // BlockConditions.
        assertFalse(NetworkRequestConfig.isAllowedToTrack("/health/x", "url").second instanceof Utils.BlockConditions);
        // Collect attributes set again to nothing: no bodies are collected any more.
        NetworkRequestConfig.setCollectAttr("");
        // Empty collect attributes turn off request and response body collection, even for a URL
        // that had it before.
        assertEquals(false, Utils.getConfigInfoFor(url("/traced")).get("isRQBCollectionEnabled"));
        assertEquals(false, Utils.getConfigInfoFor(url("/traced")).get("isRSBCollectionEnabled"));
    }

    @Test
    public void failedRequestsAreReportedOnceAndRethrown() throws Exception {
        // The dropped connection must reach the caller as an IOException.
        try {
            get("/drop");
            fail("the failure reaches the app");
        } catch (IOException expected) {
        }
        // Reported with status 0, because no response arrived.
        JSONObject dropped = nextNetworkEvent();
        assertEquals(url("/drop"), dropped.getString("targetUrl"));
        assertEquals(0, dropped.getInt("responseStatusCode"));

        // A 404 through HttpURLConnection: getInputStream throws FileNotFoundException, but the
        // error stream still carries the body.
        HttpURLConnection missing = open("/missing");
        try {
            missing.getInputStream();
            fail("a 404 has no input stream");
        } catch (FileNotFoundException expected) {
        }
        assertEquals("{\"ok\":true,\"secret\":7}", read(missing.getErrorStream()));
        missing.disconnect();
        try {
            // openStream rethrows with the connection's own exception type.
            UrlConnectionInstrumentation.openStream(new URL(url("/missing/stream")));
            fail("openStream rethrows");
        } catch (IOException expected) {
            assertTrue(expected instanceof FileNotFoundException);
        }
        // A settle followed by a last request to /after shows that no extra event, such as a
        // second report of /missing, slipped in between.
        settle();
        get("/after");

        JSONObject first = nextNetworkEvent();
        assertEquals(url("/missing"), first.getString("targetUrl"));
        assertEquals(404, first.getInt("responseStatusCode"));
        JSONObject second = nextNetworkEvent();
        assertEquals(url("/missing/stream"), second.getString("targetUrl"));
        assertEquals(404, second.getInt("responseStatusCode"));
        assertEquals(url("/after"), nextNetworkEvent().getString("targetUrl"));
    }

    @Test
    public void connectionsInstrumentedAtOnceAreJudgedByTheirOwnUrl() throws Exception {
        // Two threads instrument connections at the same time, one for a traced URL and one for a
        // blocked one. Any connection judged by the other thread's URL increments misjudged.
        AtomicInteger misjudged = new AtomicInteger();
        Thread traced = judgeConnections("/traced", true, misjudged);
        Thread blocked = judgeConnections("/private/a", false, misjudged);
        traced.join();
        blocked.join();
        assertEquals(0, misjudged.get());
    }

    /** Instruments 2000 connections to the path on a new thread; counts those wrapped or traced against expected. */
    private Thread judgeConnections(String path, boolean expected, AtomicInteger misjudged) {
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++) {
                    URLConnection connection = new URL(url(path)).openConnection();
                    // Instrumentation returns a different object for an allowed URL and the same
                    // object for a blocked one.
                    boolean wrapped = UrlConnectionInstrumentation.instrument(connection) != connection;
                    // A traced connection must also carry the traceparent header on the original
                    // connection; a blocked one must not.
                    if (wrapped != expected || (connection.getRequestProperty("traceparent") != null) != expected) {
                        misjudged.incrementAndGet();
                    }
                }
            } catch (IOException e) {
                // Rethrown unchecked because the Runnable cannot throw IOException. The thread
                // then ends and join returns.
                throw new UncheckedIOException(e);
            }
        });
        thread.start();
        return thread;
    }

    private void get(String path) throws IOException {
        // Executed synchronously and closed at once, so the call has finished when this returns.
        client.newCall(new Request.Builder().url(app.url(path)).build()).execute().close();
    }

    private void post(HttpUrl url, String json) throws IOException {
        client.newCall(new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build()).execute().close();
    }

    private String url(String path) {
        // The absolute URL as the server reports it, matching what targetUrl holds in events.
        return app.url(path).toString();
    }

    private HttpURLConnection open(String path) throws IOException {
        // Cast back to HttpURLConnection; used only for http URLs of the server.
        return (HttpURLConnection) UrlConnectionInstrumentation.instrument(new URL(url(path)).openConnection());
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads byte by byte and casts each byte to a char, which is enough for the ASCII bodies
        // used here.
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        in.close();
        return text.toString();
    }

    /**
     * Skips recorded requests for other paths until one matches, waiting 5 s for each. A null from
     * a timeout fails the assertion, with the path as its message.
     */
    private RecordedRequest takeAppRequest(String path) throws InterruptedException {
        RecordedRequest request;
        do {
            request = app.takeRequest(5, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().equals(path));
        assertNotNull(path, request);
        return request;
    }

    /** Lets the SDK thread run the reports queued so far (each step queues the next). */
    private static void settle() throws InterruptedException {
        // Four rounds are taken to cover the chain of reports queued one after another.
        for (int i = 0; i < 4; i++) {
            awaitSdkThread();
        }
    }

    /** The data of the next network request event (cv/nr) the collector receives. */
    private JSONObject nextNetworkEvent() throws Exception {
        // The overall wait is 10 s. Each read waits at least 1 ms, so a passed deadline still gets
        // one last poll.
        long end = System.currentTimeMillis() + 10000;
        List<JSONObject> events;
        // Stops as soon as a buffered event is available or a read returns null. Events left in
        // received serve later calls before the collector is read again.
        while (received.isEmpty() && (events = nextRequestEvents(Math.max(1, end - System.currentTimeMillis()))) != null) {
            for (JSONObject event : events) {
                JSONObject data = eventData(event);
                // Events with other schemas in the same batch are skipped.
                if ("cv/nr/1-0-5".equals(data.getString("schema"))) {
                    received.add(data.getJSONObject("data"));
                }
            }
        }
        assertFalse("no network event", received.isEmpty());
        return received.poll();
    }
}
