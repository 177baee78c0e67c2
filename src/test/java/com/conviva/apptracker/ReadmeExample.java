/*
 * Runs the README flow end to end against three MockWebServers: configServer answers the
 * remote-configuration request, appBackend plays the app's own API, and collector receives what
 * the tracker sends. A tracker is created through ConvivaAppAnalytics with the collector endpoint,
 * an emitter that sends each event on its own, and network request tracking switched on. It then
 * tracks a custom event and a button click, and makes one call through an instrumented
 * OkHttpClient. It prints the schema and data of each event the collector gets; nothing is
 * asserted, so the printed lines are the result.
 */
package com.conviva.apptracker;

import android.content.Context;

import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.configuration.NetworkConfiguration;
import com.conviva.apptracker.configuration.NetworkRequestTrackingConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.event.ButtonClick;
import com.conviva.instrumentation.tracker.OkHttp3Instrumentation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The README example: the host app's part, with Robolectric as the Android host. Run it with
 * mvn -B test -Dtest=ReadmeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        MockWebServer collector = new MockWebServer();
        MockWebServer configServer = new MockWebServer();
        MockWebServer appBackend = new MockWebServer();
        // Once its queue is empty, the collector answers every request with a default 200 instead
        // of waiting for a queued response.
        collector.setDispatcher(new QueueDispatcher());
        ((QueueDispatcher) collector.getDispatcher()).setFailFast(new MockResponse());
        // Only the first configuration request has a queued answer, a 304.
        configServer.enqueue(new MockResponse().setResponseCode(304));
        appBackend.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        // Points remote-configuration requests at configServer before the tracker is created; the
        // trailing slash is cut off the URL.
        System.setProperty("conviva.remoteConfigDomain", configServer.url("/").toString().replaceAll("/$", ""));

        Context context = RuntimeEnvironment.getApplication();
        EmitterConfiguration emitter = new EmitterConfiguration();
        emitter.setBufferOption(BufferOption.Single);
        emitter.setBatchingEnabled(false);
        NetworkConfiguration network = new NetworkConfiguration(collector.url("/").toString().replaceAll("/$", ""));
        network.setTimeout(30000);
        TrackerController tracker = ConvivaAppAnalytics.createTracker(context, "exampleCustomerKey", "ExampleApp", network, emitter,
                new NetworkRequestTrackingConfiguration(new JSONObject().put("enabled", true)));

        tracker.trackCustomEvent("purchase", new JSONObject().put("item", "book").put("price", 12));
        HashMap<String, Object> click = new HashMap<>();
        click.put("elementText", "Buy");
        click.put("elementType", "Button");
        tracker.track(ButtonClick.buildClickEvent(click));
        OkHttpClient client = OkHttp3Instrumentation.instrumentOkHttpClient(new OkHttpClient());
        // The response is closed so the call completes; with the instrumented client this call is
        // the third event expected below.
        client.newCall(new Request.Builder().url(appBackend.url("/orders")).build()).execute().close();

        // received counts events rather than requests, since one request body may carry several;
        // the loop ends after three events, or when 10 s pass with no request.
        for (int received = 0; received < 3; ) {
            RecordedRequest request = collector.takeRequest(10, TimeUnit.SECONDS);
            if (request == null) {
                break;
            }
            JSONArray events = new JSONObject(request.getBody().readUtf8()).getJSONArray("data");
            for (int i = 0; i < events.length(); i++, received++) {
                // ue_pr holds a JSON string whose "data" is the schema and data pair printed
                // below.
                JSONObject event = new JSONObject(events.getJSONObject(i).getString("ue_pr")).getJSONObject("data");
                System.out.println("collector received " + event.getString("schema") + " " + event.get("data"));
            }
        }
        // The SDK is cleaned up before the servers shut down.
        ConvivaAppAnalytics.cleanup();
        collector.shutdown();
        configServer.shutdown();
        appBackend.shutdown();
    }
}
