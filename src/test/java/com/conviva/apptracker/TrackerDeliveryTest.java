/*
 * Drives trackers made through ConvivaAppAnalytics under Robolectric and checks what reaches
 * collector, the MockWebServer from TestSupport. Each test tracks events, then reads the recorded
 * requests through TestSupport helpers such as nextEvent and nextRequestEvents, and asserts on the
 * decoded JSON. The emitter helper builds configurations whose RequestCallback writes each outcome
 * into the shared counts queue as a short string. Tests can then await callbacks and match them in
 * order. Several tests rely on ConvivaAppAnalytics keeping trackers by namespace, with CAT as the
 * namespace of a tracker created without one.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.configuration.NetworkConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.event.ButtonClick;
import com.conviva.apptracker.event.DiagnosticInfo;
import com.conviva.apptracker.event.MessageNotification;
import com.conviva.apptracker.event.MessageNotificationAttachment;
import com.conviva.apptracker.event.MessageNotificationTrigger;
import com.conviva.apptracker.event.NetworkData;
import com.conviva.apptracker.event.SelfDescribing;
import com.conviva.apptracker.event.UnStructured;
import com.conviva.apptracker.event.VideoSensorEvent;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.network.HttpMethod;
import com.conviva.apptracker.network.RequestCallback;
import com.conviva.apptracker.payload.SelfDescribingJson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TrackerDeliveryTest extends TestSupport {

    /**
     * Holds one string per RequestCallback call, "s:<successes>" or "f:<successes>:<failures>".
     * Tests poll it with a timeout, so a missing or extra callback fails as a mismatch or a null.
     */
    private final BlockingQueue<String> counts = new LinkedBlockingQueue<>();

    @Test
    public void trackedEventsReachTheCollector() throws Exception {
        TrackerController tracker = createTracker();
        assertSame(tracker, ConvivaAppAnalytics.getTracker());
        // A second create call with the default namespace returns the existing tracker rather than
        // building a new one.
        assertSame(tracker, createTracker());
        assertEquals("CAT", tracker.getNamespace());

        tracker.track(new UnStructured("greeting", "{\"a\":1}"));

        // UnStructured goes out under schema cv/re/1-0-1. Its data argument stays a string inside
        // the event, not parsed JSON, as the next assertions show.
        JSONObject payload = nextEvent("cv/re/1-0-1");
        JSONObject data = eventData(payload).getJSONObject("data");
        assertEquals("greeting", data.getString("name"));
        assertEquals("{\"a\":1}", data.getString("data"));
        assertEquals("CAT", payload.getString("tna"));
        assertEquals("customerKey", payload.getString("ck"));
        assertEquals(ConvivaAppAnalytics.getClientId(context), payload.getString("clid"));
        assertEquals(BuildConfig.TRACKER_LABEL, payload.getString("tv"));
        assertNotNull(payload.getString("eid"));
        assertTrue(payload.has("idx"));
    }

    @Test
    public void trackersAreKeptByNamespace() throws Exception {
        TrackerController cat = ConvivaAppAnalytics.createTracker(context, "customerKey", "testApp");
        // Creating with a namespace that is already registered returns the stored tracker. At 81
        // this holds even when the original call also passed network and emitter configurations.
        assertSame(cat, ConvivaAppAnalytics.createTracker(context, "customerKey", "testApp"));
        TrackerController second = ConvivaAppAnalytics.createTracker(context, "second", "customerKey", "testApp",
                collectorConfiguration(), sendEachEvent());
        TrackerController third = ConvivaAppAnalytics.createTracker(context, "third", "customerKey", "testApp");
        assertSame(second, ConvivaAppAnalytics.createTracker(context, "second", "customerKey", "testApp"));
        assertSame(second, ConvivaAppAnalytics.getTracker("second"));
        assertEquals(new HashSet<>(Arrays.asList("CAT", "second", "third")),
                new HashSet<>(ConvivaAppAnalytics.getInstancedTrackerNamespaces()));
        // The first tracker created stays the default until setTrackerAsDefault replaces it.
        assertSame(cat, ConvivaAppAnalytics.getDefaultTracker());
        assertTrue(ConvivaAppAnalytics.setTrackerAsDefault(second));
        assertSame(second, ConvivaAppAnalytics.getTracker());
        assertTrue(ConvivaAppAnalytics.removeTracker(third));
        // Once removed, a tracker is no longer registered, so it cannot become the default and the
        // call returns false.
        assertFalse(ConvivaAppAnalytics.setTrackerAsDefault(third));

        second.track(new UnStructured("sent", "{}"));
        JSONObject payload = nextEvent("cv/re/1-0-1");
        assertEquals("second", payload.getString("tna"));
        assertEquals("sent", data(payload).getString("name"));
        // The cast reaches internal state to confirm the tracker records that it sent an event.
        assertTrue(((Controller) second).serviceProvider.getTracker().getIsEventSentInCurrentRefreshInterval());
    }

    @Test
    public void eachEventClassArrivesInTheWireFormat() throws Exception {
        TrackerController tracker = createTracker();
        Button button = new Button(context);
        // The resource id's entry name, button1, is what arrives as elementName at 139.
        button.setId(android.R.id.button1);
        button.setText("OK");
        tracker.track(ButtonClick.buildClickEvent(button));
        HashMap<String, Object> map = new HashMap<>();
        map.put("elementType", "Link");
        tracker.track(ButtonClick.buildClickEvent(map));
        tracker.track(new MessageNotification("title", "body", MessageNotificationTrigger.push)
                .attachments(Collections.singletonList(new MessageNotificationAttachment("id", "image", "https://img"))));
        map = new HashMap<>();
        map.put("iid", 7);
        map.put("sid", "not a number");
        map.put("pn", "player");
        tracker.track(new VideoSensorEvent("c3.video.attempt", map));
        tracker.track(new DiagnosticInfo("Source", "went wrong", new IllegalStateException(), null));
        tracker.track(new SelfDescribing(new SelfDescribingJson("cv/test/1-0-0", Collections.singletonMap("level", 3))));
        // Start 1000 and end 1250 give the duration of 250 checked at 149. The content-length
        // header "12" becomes requestSize 12.
        tracker.trackNetworkEvent(new NetworkData("https://api.example/x", "POST", "text/plain", "",
                Collections.singletonMap("content-length", "12"), 1000, 1250, "OK", null, 200, null));

        List<JSONObject> events = new ArrayList<>();
        // The seven events may be split over several requests, so requests are read until at least
        // seven events are collected.
        while (events.size() < 7) {
            events.addAll(nextRequestEvents(10000));
        }
        // Expected schemas in tracking order. The diagnostic event's schema is a full iglu URI
        // while the others are short forms.
        String[] schemas = {"cv/re/1-0-1", "cv/re/1-0-1", "spm/mn/1-0-0", "cv/ve/1-0-6",
                "iglu:com.conviva/di/jsonschema/1-0-4", "cv/test/1-0-0", "cv/nr/1-0-5"};
        HashSet<String> eventIds = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            JSONObject payload = events.get(i);
            assertEquals("ue", payload.getString("e"));
            // Every event, whatever its class, is sent as e=ue with its data wrapped in an
            // sp/ue/1-0-0 envelope.
            assertEquals("sp/ue/1-0-0", new JSONObject(payload.getString("ue_pr")).getString("schema"));
            assertEquals(schemas[i], eventData(payload).getString("schema"));
            assertEquals("testApp", payload.getString("aid"));
            assertEquals(ConvivaAppAnalytics.getInstanceId(), payload.getInt("iid"));
            // idx rises by exactly one per tracked event, so the events keep tracking order across
            // requests.
            assertEquals(events.get(0).getInt("idx") + i, payload.getInt("idx"));
            assertTrue(payload.getLong("stm") >= payload.getLong("dtm"));
            eventIds.add(payload.getString("eid"));
        }
        // Seven distinct eids means no event was sent twice or given a repeated id.
        assertEquals(7, eventIds.size());
        assertEquals("button1", data(events.get(0)).getString("elementName"));
        assertEquals("OK", data(events.get(0)).getString("elementText"));
        assertEquals("Link", data(events.get(1)).getString("elementType"));
        assertEquals("https://img", data(events.get(2)).getJSONArray("attachments").getJSONObject(0).getString("url"));
        assertEquals("push", data(events.get(2)).getString("trigger"));
        // Parsing stops at "sid": "iid" read before it goes out, "pn" after it does not.
        assertEquals(7, data(events.get(3)).getInt("iid"));
        assertFalse(data(events.get(3)).has("sid") || data(events.get(3)).has("pn"));
        assertEquals(IllegalStateException.class.getName(), data(events.get(4)).getString("en"));
        assertEquals(3, data(events.get(5)).getInt("level"));
        assertEquals(250, data(events.get(6)).getInt("duration"));
        assertEquals(12, data(events.get(6)).getInt("requestSize"));
    }

    @Test
    public void batchingTimerSendsTheStoredEventsTogether() throws Exception {
        createTracker(emitter(true, 3)).track(new UnStructured("first", "{}"));
        ConvivaAppAnalytics.getTracker().track(new UnStructured("second", "{}"));
        awaitSdkThread();
        // The short wait proves nothing goes out before the timer. The 12 s wait below covers the
        // timer's latest firing at 8 s.
        assertNull(collector.takeRequest(300, TimeUnit.MILLISECONDS)); // the timer fires after 3 to 8 s
        assertEquals(2, nextRequestEvents(12000).size());
        // One success callback counts both events, so the two stored events went out together.
        assertEquals("s:2", counts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void batchingTimersOfTwoTrackersRunSideBySide() throws Exception {
        // The first timer fires after 0 to 5 s, the second after 6 to 11 s: the first must not
        // cancel the second.
        createTracker(emitter(true, 0)).track(new UnStructured("first", "{}"));
        ConvivaAppAnalytics.createTracker(context, "second", "customerKey", "testApp", collectorConfiguration(),
                emitter(true, 6)).track(new UnStructured("second", "{}"));
        // The tracker with interval 0 must arrive first. Its request then must not stop the later
        // timer of the second tracker.
        assertEquals("CAT", nextRequestEvents(10000).get(0).getString("tna"));
        assertEquals("second", nextRequestEvents(12000).get(0).getString("tna"));
    }

    @Test
    public void urgentEventsFlushAtOnceInBatchesWithinThePostByteLimit() throws Exception {
        // The interval of 600 keeps the batching timer from firing during the test, so only the
        // urgent event below can trigger sending.
        EmitterConfiguration emitter = emitter(true, 600);
        emitter.setByteLimitPost(4500);
        TrackerController tracker = createTracker(emitter);
        // A string of 1000 zeros. The three small events each carry about 1 KB of data, and the
        // big one carries 5000 characters, beyond the 4500-byte limit on its own.
        String padding = String.format("%01000d", 0);
        for (int i = 0; i < 3; i++) {
            tracker.track(new UnStructured("small" + i, padding));
        }
        tracker.track(new UnStructured("big", padding + padding + padding + padding + padding));
        awaitSdkThread();
        // Nothing goes out while only ordinary events are stored.
        assertNull(collector.takeRequest(1, TimeUnit.SECONDS));
        // The cv/ae event with reason crash makes the stored events and itself flush at once
        // instead of waiting for the timer.
        tracker.track(new SelfDescribing("cv/ae/1-0-0", Collections.singletonMap("reason", "crash")));

        List<Integer> batchSizes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Five events arrive in three requests: the big one alone, and the three small ones
            // plus the urgent one in pairs.
            batchSizes.add(nextRequestEvents(10000).size());
        }
        // Requests may arrive in any order, so only the sorted sizes are compared.
        Collections.sort(batchSizes);
        // Two small ones fit under the limit; the one over it goes alone.
        assertEquals(Arrays.asList(1, 2, 2), batchSizes);
        // A single success callback counts all five events, although they came in three requests.
        assertEquals("s:5", counts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void getSendsEachEventAsQueryParameters() throws Exception {
        // The trailing slash of the mock server URL is removed, so the tracker's own path /ctp is
        // appended cleanly.
        String url = collector.url("").toString().replaceAll("/$", "");
        ConvivaAppAnalytics.createTracker(context, "customerKey", "testApp", new NetworkConfiguration(url, HttpMethod.GET),
                sendEachEvent()).track(new UnStructured("query", "{}"));
        RecordedRequest request = collector.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("/ctp", request.getRequestUrl().encodedPath());
        assertEquals("CAT", request.getRequestUrl().queryParameter("tna"));
        // With GET, each parameter rides in the query string. ue_pr holds the whole envelope as
        // JSON text, with the event's data under data.data.
        JSONObject event = new JSONObject(request.getRequestUrl().queryParameter("ue_pr")).getJSONObject("data");
        assertEquals("query", event.getJSONObject("data").getString("name"));
    }

    @Test
    public void refusedOrUnsentEventsStayAndGoOutLater() throws Exception {
        TrackerController tracker = createTracker(emitter(false, 0));
        // Only the first request gets 500. MockWebServer answers later requests with its default
        // 200.
        collector.enqueue(new MockResponse().setResponseCode(500));
        tracker.track(new UnStructured("refused", "{}"));
        assertEquals(1, nextRequestEvents(10000).size());
        assertEquals("f:0:1", counts.poll(10, TimeUnit.SECONDS));
        // A refused event stays in the store for a later attempt.
        assertEquals(1, tracker.getEmitter().getEventStore().getSize());

        String url = tracker.getNetwork().getEndpoint();
        // Port 1 refuses the connection, so the request fails without a response.
        tracker.getNetwork().setEndpoint("http://127.0.0.1:1"); // nothing listens: no answer
        tracker.track(new UnStructured("unsent", "{}"));
        // f:0:2 shows the retry sends the stored refused event again along with the new one, and
        // both fail.
        assertEquals("f:0:2", counts.poll(20, TimeUnit.SECONDS));
        assertEquals(2, tracker.getEmitter().getEventStore().getSize());

        tracker.getNetwork().setEndpoint(url);
        tracker.track(new UnStructured("accepted", "{}"));
        List<String> names = new ArrayList<>();
        // After the endpoint is restored, one request carries all three stored events in tracking
        // order.
        for (JSONObject event : nextRequestEvents(10000)) {
            names.add(data(event).getString("name"));
        }
        assertEquals(Arrays.asList("refused", "unsent", "accepted"), names);
        assertEquals("s:3", counts.poll(10, TimeUnit.SECONDS));
        // The store is emptied only after the collector accepts the events.
        assertEquals(0, tracker.getEmitter().getEventStore().getSize());
    }

    /** BufferOption.Single; the RequestCallback's counts go to counts. */
    private EmitterConfiguration emitter(boolean batching, int interval) {
        EmitterConfiguration emitter = sendEachEvent();
        emitter.setBatchingEnabled(batching);
        emitter.setBatchingInterval(interval);
        emitter.setRequestCallback(new RequestCallback() {
            @Override
            public void onSuccess(int successCount) {
                // The exact strings matter: tests compare them literally, such as "s:2" after two
                // events sent in one request.
                counts.add("s:" + successCount);
            }

            @Override
            public void onFailure(int successCount, int failureCount) {
                counts.add("f:" + successCount + ":" + failureCount);
            }
        });
        return emitter;
    }

    private static JSONObject data(JSONObject payload) throws Exception {
        // Unwraps the event's own fields, one data level below what eventData returns.
        return eventData(payload).getJSONObject("data");
    }
}
