/*
 * Changes network, emitter, session, subject, GDPR and global-context settings on a live tracker
 * and checks the effect in the requests the mock collector records. A dispatcher holds back the
 * response to any request mentioning "slow" so a short timeout can be tested, and a request
 * callback writes outcomes into a queue. nextRequestWith skips unrelated requests, and sent
 * gathers events by name across requests until all the wanted names are present. Because skipped
 * requests are consumed, each test looks events up in the order it sends them.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.conviva.apptracker.configuration.SessionConfiguration;
import com.conviva.apptracker.configuration.SubjectConfiguration;
import com.conviva.apptracker.controller.GdprController;
import com.conviva.apptracker.controller.GlobalContextsController;
import com.conviva.apptracker.controller.NetworkController;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.emitter.BufferOption;
import com.conviva.apptracker.globalcontexts.ContextGenerator;
import com.conviva.apptracker.globalcontexts.FunctionalFilter;
import com.conviva.apptracker.globalcontexts.FunctionalGenerator;
import com.conviva.apptracker.globalcontexts.GlobalContext;
import com.conviva.apptracker.internal.utils.NotificationCenter;
import com.conviva.apptracker.network.HttpMethod;
import com.conviva.apptracker.network.RequestCallback;
import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.tracker.InspectableEvent;
import com.conviva.apptracker.tracker.SessionState;
import com.conviva.apptracker.util.Basis;
import com.conviva.apptracker.util.TimeMeasure;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Issue #5: the settings an app changes at run time through the TrackerController's controllers. */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest extends TestSupport {

    /**
     * Schema names of the session and GDPR contexts, looked up with context() on each event.
     */
    private static final String SESSION = "sp/cs/1-0-2";
    private static final String GDPR = "sp/gdpr/1-0-0";

    /** Collectors answer 200 at once, or after 3 s to a request with an event named "slow". */
    private final Dispatcher answer = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // The body is cloned so reading it here does not consume it; nextRequestWith reads the
            // same recorded body again.
            String sent = request.getPath() + request.getBody().clone().readUtf8();
            MockResponse response = new MockResponse();
            // A 3 s header delay is longer than the 500 ms timeout set later, so that send fails.
            return sent.contains("slow") ? response.setHeadersDelay(3, TimeUnit.SECONDS) : response;
        }
    };

    /** What the emitter's request callback heard: "ok n" or "failed n". */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final RequestCallback recorder = new RequestCallback() {
        @Override
        public void onSuccess(int successCount) {
            results.add("ok " + successCount);
        }

        @Override
        public void onFailure(int successCount, int failureCount) {
            // Only the failure count is kept, so "failed 1" means one event failed whatever else
            // succeeded.
            results.add("failed " + failureCount);
        }
    };

    @Before
    public void answerRequests() {
        // Runs before each test so the inherited collector answers through the dispatcher.
        collector.setDispatcher(answer);
    }

    /** The next request carrying the custom event of this name (any method, any path). */
    private RecordedRequest nextRequestWith(MockWebServer server, String name) throws Exception {
        // takeRequest returns null after 10 s with no request, which ends the loop; requests
        // without the name are dropped for good.
        for (RecordedRequest request; (request = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if ((request.getPath() + request.getBody().clone().readUtf8()).contains(name)) {
                return request;
            }
        }
        throw new AssertionError("no request with " + name);
    }

    /** The custom events of these names, by name, from the requests the collector receives. */
    private Map<String, JSONObject> sent(String... names) throws Exception {
        Map<String, JSONObject> events = new HashMap<>();
        // Loops until every name is present; each wait is up to 10 s, and a null request fails the
        // assertion.
        while (!events.keySet().containsAll(Arrays.asList(names))) {
            List<JSONObject> request = nextRequestEvents(10000);
            assertNotNull("not all of " + Arrays.toString(names) + " sent", request);
            for (JSONObject event : request) {
                // optString gives "" when there is no name, so events without one all land under
                // the key ""; a repeated name keeps the later event.
                events.put(eventData(event).getJSONObject("data").optString("name"), event);
            }
        }
        return events;
    }

    /** Tracks a custom event and waits until its payload is built. */
    private static void track(TrackerController tracker, String name) throws Exception {
        tracker.trackCustomEvent(name, "{}");
        // Waiting here makes a settings change made right after apply only to events tracked
        // later.
        awaitSdkThread();
    }

    @Test
    public void networkChangesTakeEffectOnTheNextSend() throws Exception {
        TrackerController tracker = createTracker();
        NetworkController network = tracker.getNetwork();
        tracker.getEmitter().setRequestCallback(recorder);

        tracker.trackCustomEvent("first", "{}");
        RecordedRequest request = nextRequestWith(collector, "first");
        assertEquals("POST", request.getMethod());
        // Defaults before any change: POST to /ctp.
        assertEquals("/ctp", request.getPath());

        // Given without a leading slash; the recorded path starts with one.
        network.setCustomPostPath("custom/path");
        tracker.trackCustomEvent("second", "{}");
        assertEquals("/custom/path", nextRequestWith(collector, "second").getPath());

        network.setMethod(HttpMethod.GET);
        tracker.trackCustomEvent("third", "{}");
        request = nextRequestWith(collector, "third");
        assertEquals("GET", request.getMethod());
        // In GET mode the event travels as query parameters, so tna can be read from the URL.
        assertEquals("CAT", request.getRequestUrl().queryParameter("tna"));

        MockWebServer other = new MockWebServer();
        other.setDispatcher(answer);
        other.start();
        try {
            // The trailing slash is removed from the mock server's URL before it becomes the
            // endpoint.
            network.setEndpoint(other.url("").toString().replaceAll("/$", ""));
            tracker.trackCustomEvent("fourth", "{}");
            assertEquals("GET", nextRequestWith(other, "fourth").getMethod());

            network.setEndpoint(collector.url("").toString().replaceAll("/$", ""));
            network.setMethod(HttpMethod.POST);
            tracker.trackCustomEvent("fifth", "{}");
            assertEquals("POST", nextRequestWith(collector, "fifth").getMethod());

            // A collector slower than the timeout: the send fails and the event is kept.
            network.setEndpoint(""); // refused: the events still go to the collector
            // 500 ms against the dispatcher's 3 s delay for "slow", so this send times out.
            network.setTimeout(500);
            tracker.trackCustomEvent("slow", "{}");
            nextRequestWith(collector, "slow");
            String result = results.poll(10, TimeUnit.SECONDS);
            // Successes from the earlier sends may still be queued and are skipped until the first
            // failure.
            while (result != null && result.startsWith("ok")) { // the earlier sends
                result = results.poll(10, TimeUnit.SECONDS);
            }
            assertEquals("failed 1", result);
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void emitterSettingsChangeTheLiveEmitter() throws Exception {
        TrackerController tracker = createTracker();
        // Set at once: the app's own configurations, applied again by the setup that follows
        // createTracker, must not undo it.
        tracker.getEmitter().setBufferOption(BufferOption.DefaultGroup);
        tracker.getEmitter().setRequestCallback(recorder);
        // Nine events: the test expects no request within 1 s, then a single request of ten once
        // the tenth is tracked.
        for (int i = 1; i < 10; i++) {
            track(tracker, "e" + i);
        }
        assertNull(collector.takeRequest(1000, TimeUnit.MILLISECONDS));
        track(tracker, "e10");
        assertEquals(10, nextRequestEvents(10000).size());
        assertEquals("ok 10", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sessionsStartWhenTheActiveTimeoutPasses() throws Exception {
        List<SessionState> updates = new CopyOnWriteArrayList<>();
        // One-second foreground and background timeouts, so a 1.1 s pause ends a session.
        SessionConfiguration configuration = new SessionConfiguration(
                new TimeMeasure(1, TimeUnit.SECONDS), new TimeMeasure(1, TimeUnit.SECONDS));
        configuration.setOnSessionUpdate(updates::add);
        TrackerController tracker = createTracker(configuration);

        JSONObject a = sessionOf(tracker, "a");
        assertEquals(1, a.getInt("sessionIndex"));
        assertTrue(a.isNull("previousSessionId"));

        // 1.1 s exceeds the 1 s foreground timeout, so b opens session 2 and records a's id as
        // previous.
        Thread.sleep(1100);
        JSONObject b = sessionOf(tracker, "b");
        assertEquals(2, b.getInt("sessionIndex"));
        assertEquals(a.getString("sessionId"), b.getString("previousSessionId"));

        // A longer foreground timeout keeps the session; in background the background one counts.
        tracker.getSession().setForegroundTimeout(new TimeMeasure(1, TimeUnit.MINUTES));
        Thread.sleep(1100);
        tracker.trackCustomEvent("c", "{}");
        // Sent after c is tracked, so c still counts in session b; eventIndex 2 means it is b's
        // second event.
        NotificationCenter.postNotification("ConvivaLifecycleTracking", Collections.<String, Object>singletonMap("isForeground", false));
        JSONObject c = context(sent("c").get("c"), SESSION);
        assertEquals(b.getString("sessionId"), c.getString("sessionId"));
        assertEquals(2, c.getInt("eventIndex"));
        // In background the 1 s background timeout applies, so after 1.1 s d opens session 3 with
        // b as previous.
        Thread.sleep(1100);
        JSONObject d = sessionOf(tracker, "d");
        assertEquals(3, d.getInt("sessionIndex"));
        assertEquals(b.getString("sessionId"), d.getString("previousSessionId"));

        // Three sessions started, so there are three updates, the last carrying d's id.
        assertEquals(3, updates.size());
        assertEquals(d.getString("sessionId"), updates.get(2).getSessionId());
    }

    private JSONObject sessionOf(TrackerController tracker, String name) throws Exception {
        tracker.trackCustomEvent(name, "{}");
        return context(sent(name).get(name), SESSION);
    }

    @Test
    public void userIdReachesEveryEvent() throws Exception {
        SubjectConfiguration subject = new SubjectConfiguration();
        subject.setUserId("alice");
        TrackerController tracker = createTracker(subject);
        track(tracker, "first");
        tracker.getSubject().setUserId("bob");
        track(tracker, "second");
        // Clearing the user id with null leaves later events with no uid field.
        tracker.getSubject().setUserId(null);
        track(tracker, "third");
        Map<String, JSONObject> events = sent("first", "second", "third");
        assertEquals("alice", events.get("first").getString("uid"));
        assertEquals("bob", events.get("second").getString("uid"));
        assertFalse(events.get("third").has("uid"));
    }

    @Test
    public void gdprContextIsSentWhileEnabled() throws Exception {
        TrackerController tracker = createTracker();
        GdprController gdpr = tracker.getGdpr();
        // Before any reset there is no basis to enable, so enable returns false.
        assertFalse(gdpr.enable()); // nothing to enable before reset
        track(tracker, "none");
        // reset stores basis, document id, version and description, and the "on" event carries
        // them.
        gdpr.reset(Basis.legitimate_interests, "doc-1", "v2", "terms");
        track(tracker, "on");
        gdpr.disable();
        assertFalse(gdpr.isEnabled());
        track(tracker, "off");
        // After disable, enable returns true and brings back the earlier document, as the "again"
        // event shows.
        assertTrue(gdpr.enable());
        track(tracker, "again");
        Map<String, JSONObject> events = sent("none", "on", "off", "again");
        assertNull(context(events.get("none"), GDPR));
        JSONObject on = context(events.get("on"), GDPR);
        assertEquals("legitimate_interests", on.getString("basisForProcessing"));
        assertEquals("doc-1", on.getString("documentId"));
        assertEquals("v2", on.getString("documentVersion"));
        assertEquals("terms", on.getString("documentDescription"));
        assertNull(context(events.get("off"), GDPR));
        assertEquals("doc-1", context(events.get("again"), GDPR).getString("documentId"));
    }

    @Test
    public void globalContextsGoOnTheEventsTheirFilterAccepts() throws Exception {
        TrackerController tracker = createTracker();
        GlobalContextsController contexts = tracker.getGlobalContexts();
        List<SelfDescribingJson> fixed = Collections.singletonList(new SelfDescribingJson("test/fixed", Collections.singletonMap("k", "v")));
        // The filter takes names starting with "wanted"; "wanted again" would match too, but this
        // tag is removed before that event.
        assertTrue(contexts.add("fixed", new GlobalContext(fixed, new FunctionalFilter() {
            public boolean apply(InspectableEvent event) {
                return event.getPayload().get("name").toString().startsWith("wanted");
            }
        })));
        // A tag already in use is refused, and the existing context stays.
        assertFalse(contexts.add("fixed", new GlobalContext(fixed))); // the tag is in use
        // This generator copies the event payload into its context, so the "other" event's context
        // has a "name" field; its filter passes only "other".
        assertTrue(contexts.add("generated", new GlobalContext(new ContextGenerator() {
            public List<SelfDescribingJson> generateContexts(InspectableEvent event) {
                return Collections.singletonList(new SelfDescribingJson("test/generated", event.getPayload()));
            }

            public boolean filterEvent(InspectableEvent event) {
                return "other".equals(event.getPayload().get("name"));
            }
        })));
        // A generator that throws must not stop sending: sent() below still receives all three
        // events.
        assertTrue(contexts.add("failing", new GlobalContext(new FunctionalGenerator() {
            public List<SelfDescribingJson> apply(InspectableEvent event) {
                throw new IllegalStateException("the event still goes out");
            }
        })));

        track(tracker, "wanted");
        track(tracker, "other");
        // Removing an unknown tag gives null; removing a known tag returns the removed context.
        assertNull(contexts.remove("unknown"));
        assertNotNull(contexts.remove("fixed"));
        assertEquals(new HashSet<>(Arrays.asList("generated", "failing")), contexts.getTags());
        track(tracker, "wanted again");
        Map<String, JSONObject> events = sent("wanted", "other", "wanted again");
        // Only the event its filter accepts gets the fixed context; the generated one is filtered
        // out here.
        assertEquals("v", context(events.get("wanted"), "test/fixed").getString("k"));
        assertNull(context(events.get("wanted"), "test/generated"));
        assertNull(context(events.get("other"), "test/fixed"));
        assertEquals("other", context(events.get("other"), "test/generated").getString("name"));
        assertNull(context(events.get("wanted again"), "test/fixed"));
    }
}
