/*
 * Base class for the Robolectric tests. Before each test it starts two MockWebServers: a collector
 * answering 200, and a config server that answers from the volatile remoteConfig field. It points
 * the SDK at the config server through the conviva.remoteConfigDomain property. createTracker
 * builds trackers through ConvivaAppAnalytics with the collector endpoint and one event per
 * request. nextRequestEvents, nextEvent and nextCustomEvent read and consume the collector's
 * requests in order, and eventData and context take an event payload apart. After each test the
 * SDK is cleaned up and its executor drained before the servers stop.
 */
package com.conviva.apptracker;

import android.content.Context;

import com.conviva.apptracker.configuration.Configuration;
import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.configuration.NetworkConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.internal.emitter.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A MockWebServer plays the collector, another the remote-config server (304 unless a test
 * serves a configuration); trackers are made through ConvivaAppAnalytics as an app makes them.
 */
public abstract class TestSupport {

    protected Context context;
    protected MockWebServer collector;
    protected MockWebServer configServer;
    /**
     * Volatile because the config server's thread reads it on each request; a test may change it
     * mid-test and the next fetch sees the change, with null meaning 304.
     */
    protected volatile String remoteConfig;

    @Before
    public void startServers() throws Exception {
        context = RuntimeEnvironment.getApplication();
        collector = new MockWebServer();
        // Queued responses first, then 200 for every further request.
        ((QueueDispatcher) collector.getDispatcher()).setFailFast(new MockResponse());
        collector.start();
        configServer = new MockWebServer();
        configServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String config = remoteConfig;
                return config == null ? new MockResponse().setResponseCode(304) : new MockResponse().setBody(config);
            }
        });
        configServer.start();
        // Set after both servers start; the trailing slash is cut so the property holds a bare
        // domain.
        System.setProperty("conviva.remoteConfigDomain", configServer.url("").toString().replaceAll("/$", ""));
    }

    @After
    public void cleanUp() throws Exception {
        ConvivaAppAnalytics.cleanup();
        // Queued SDK work finishes before the servers go away.
        awaitSdkThread();
        collector.shutdown();
        configServer.shutdown();
    }

    /** Waits until the SDK's single-thread executor has run what was queued before. */
    protected static void awaitSdkThread() throws InterruptedException {
        // The executor runs one task at a time in order, so when this task counts down, everything
        // queued before it has run. The wait returns after 10 s whether or not that happened.
        CountDownLatch latch = new CountDownLatch(1);
        Executor.executeSingleThreadExecutor("test", latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    /** The collector; a long timeout, as Robolectric's first request can take seconds. */
    protected NetworkConfiguration collectorConfiguration() {
        NetworkConfiguration network = new NetworkConfiguration(collector.url("").toString().replaceAll("/$", ""));
        network.setTimeout(30000);
        return network;
    }

    /** Each event is sent as soon as it is tracked. */
    protected static EmitterConfiguration sendEachEvent() {
        EmitterConfiguration emitter = new EmitterConfiguration();
        emitter.setBufferOption(BufferOption.Single);
        emitter.setBatchingEnabled(false);
        return emitter;
    }

    protected TrackerController createTracker(Configuration... more) {
        // The collector and send-each-event configurations come first, and a test's extra
        // configurations follow them.
        List<Configuration> configurations = new ArrayList<>(Arrays.asList(collectorConfiguration(), sendEachEvent()));
        configurations.addAll(Arrays.asList(more));
        // Every tracker uses the same customer key and app name.
        return ConvivaAppAnalytics.createTracker(context, "customerKey", "testApp", configurations.toArray(new Configuration[0]));
    }

    /** The event payloads of the next collector request, or null when none comes in time. */
    protected List<JSONObject> nextRequestEvents(long timeoutMillis) throws Exception {
        RecordedRequest request = collector.takeRequest(timeoutMillis, TimeUnit.MILLISECONDS);
        if (request == null) {
            return null;
        }
        // A request body's "data" array holds one payload per event.
        JSONArray data = new JSONObject(request.getBody().readUtf8()).getJSONArray("data");
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            events.add(data.getJSONObject(i));
        }
        return events;
    }

    /** The next event whose self-describing schema is the given one, skipping others. */
    protected JSONObject nextEvent(String schema) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Passes on the time left of one 10 s deadline; events of other schemas are consumed
            // and lost.
            List<JSONObject> events = nextRequestEvents(end - System.currentTimeMillis());
            if (events == null) {
                break;
            }
            for (JSONObject event : events) {
                if (schema.equals(eventData(event).optString("schema"))) {
                    return event;
                }
            }
        }
        throw new AssertionError("no event with schema " + schema);
    }

    /** The next custom event with the given name, skipping others. */
    protected JSONObject nextCustomEvent(String name) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each call to nextEvent may wait its own 10 s, and custom events with other names are
            // consumed.
            JSONObject event = nextEvent("cv/re/1-0-1");
            if (name.equals(eventData(event).getJSONObject("data").optString("name"))) {
                return event;
            }
        }
        throw new AssertionError("no custom event " + name);
    }

    /** {"schema": the event's schema, "data": its data} from the payload's ue_pr. */
    protected static JSONObject eventData(JSONObject payload) throws Exception {
        // ue_pr is a JSON string that is parsed again; for a custom event this gives
        // {"schema":"cv/re/1-0-1","data":{"name":…,"data":…}}.
        return new JSONObject(payload.getString("ue_pr")).getJSONObject("data");
    }

    /** The context of the given schema attached to the event, or null. */
    protected static JSONObject context(JSONObject payload, String schema) throws Exception {
        // Events without attached contexts have no "co".
        if (!payload.has("co")) {
            return null;
        }
        // co is a JSON string as well; only the first context with the schema counts, and its
        // inner data is returned.
        JSONArray contexts = new JSONObject(payload.getString("co")).getJSONArray("data");
        for (int i = 0; i < contexts.length(); i++) {
            if (schema.equals(contexts.getJSONObject(i).optString("schema"))) {
                return contexts.getJSONObject(i).getJSONObject("data");
            }
        }
        return null;
    }
}
