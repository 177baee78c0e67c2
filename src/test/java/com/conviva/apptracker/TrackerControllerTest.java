/*
 * Tests TrackerController as an app uses it: custom events and their blocklists, custom tags,
 * pause and resume, and traceparent generation from app and remote settings. customEvents reads
 * events back from the collector and collects custom events by name. createTrackerWithRemote
 * serves a remote configuration with its own version and sampling marker. It then waits until
 * ConvivaAppAnalytics reports that marker and the SDK thread is idle, so a test's events are
 * tracked under the remote settings. Tests that make a second tracker clean up and drain the SDK
 * thread first.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.conviva.apptracker.configuration.Configuration;
import com.conviva.apptracker.configuration.CustomEventConfiguration;
import com.conviva.apptracker.configuration.TraceparentGenerationConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.event.UnStructured;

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
import java.util.Map;
import java.util.Set;


@RunWith(RobolectricTestRunner.class)
public class TrackerControllerTest extends TestSupport {

    private static final String CUSTOM = "cv/re/1-0-1";

    /**
     * The custom events the collector receives, by name: until all the expected ones came, and
     * then for a short while, so events that should not come have their chance to.
     */
    private Map<String, JSONObject> customEvents(String... expected) throws Exception {
        // Keyed by name, so an event sent twice keeps its last payload.
        Map<String, JSONObject> events = new HashMap<>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (events.keySet().containsAll(Arrays.asList(expected))) {
                // Once all expected names have arrived, the deadline shrinks to 1 s from that
                // moment; Math.min stops later passes from pushing it out.
                end = Math.min(end, System.currentTimeMillis() + 1000);
            }
            // A wait with no request returns null, which counts as no events. The loop runs until
            // the deadline and returns the map whether or not every name came.
            List<JSONObject> payloads = nextRequestEvents(Math.max(1, end - System.currentTimeMillis()));
            for (JSONObject payload : payloads == null ? Collections.<JSONObject>emptyList() : payloads) {
                JSONObject event = eventData(payload);
                if (CUSTOM.equals(event.optString("schema"))) {
                    events.put(event.getJSONObject("data").getString("name"), payload);
                }
            }
        }
        return events;
    }

    /**
     * Counts the remote configurations served in this test instance, giving each a new
     * configurationVersion 1.0.N and a new marker.
     */
    private int configVersion;

    /**
     * Serves a remote configuration of the tracker with the given sections, creates the tracker
     * and waits until the configuration is applied (its sampling percentage shows it).
     */
    private TrackerController createTrackerWithRemote(String sections, Configuration... app) throws Exception {
        // The marker (101 for the first configuration, 102 for the next) is a pct no earlier
        // configuration had, so seeing it shows this one was applied. The distinct version keeps
        // it from being rejected as already fetched.
        int marker = 100 + ++configVersion;
        remoteConfig = "{\"$schema\": \"cv/rc/1-0-0\", \"configurationVersion\": \"1.0." + configVersion + "\","
                + " \"ci\": {\"sel\": {\"pct\": " + marker + "}, \"act\": {\"sl\": \"rcfg\"}},"
                + " \"configurationBundle\": [{\"namespace\": \"CAT\", \"networkConfiguration\": {\"endpoint\": \""
                + collectorConfiguration().getEndpoint() + "\"}, " + sections + "}]}";
        TrackerController tracker = createTracker(app);
        long end = System.currentTimeMillis() + 10000;
        while (ConvivaAppAnalytics.getControlledIngestion().getSel() == null
                || ConvivaAppAnalytics.getControlledIngestion().getSel().getPct() != marker) {
            assertTrue("remote configuration not applied", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Lets the SDK finish applying before events are tracked.
        awaitSdkThread();
        return tracker;
    }

    private static String value(JSONObject payload) throws Exception {
        // The custom event's "data" field as sent, a string even for a JSONObject argument.
        return eventData(payload).getJSONObject("data").getString("data");
    }

    @Test
    public void customEventsAreSentUnlessBlocked() throws Exception {
        TrackerController tracker = createTracker();
        // The two conviva_ names are expected to be withheld by default, so only text and json
        // must arrive.
        tracker.trackCustomEvent("conviva_fragment_view", "{}");
        tracker.trackCustomEvent("conviva_compose_view", new JSONObject());
        tracker.trackCustomEvent("text", "hello");
        tracker.trackCustomEvent("json", new JSONObject().put("a", 1));

        Map<String, JSONObject> events = customEvents("text", "json");
        assertEquals(new HashSet<>(Arrays.asList("text", "json")), events.keySet());
        // A string argument is sent as given; a JSONObject is sent as its JSON text, which is
        // parsed back below.
        assertEquals("hello", value(events.get("text")));
        assertEquals(1, new JSONObject(value(events.get("json"))).getInt("a"));
    }

    @Test
    public void customEventConfigurationDecidesWhatIsBlocked() throws Exception {
        CustomEventConfiguration disabled = new CustomEventConfiguration();
        // With custom events disabled, trackCustomEvent sends nothing, yet an UnStructured event
        // tracked directly still arrives under the custom schema.
        disabled.enabled = false;
        TrackerController tracker = createTracker(disabled);
        tracker.trackCustomEvent("text", "x");
        tracker.track(new UnStructured("tracked", "{}"));
        assertEquals(Collections.singleton("tracked"), customEvents("tracked").keySet());
        ConvivaAppAnalytics.cleanup();
        awaitSdkThread();

        // A remote blocklist replaces the default one.
        tracker = createTrackerWithRemote("\"customEventTrackingConfiguration\": {\"blocklist\": [\"promo\"]}");
        // promo is now blocked, and conviva_fragment_view is sent because the default blocklist no
        // longer applies.
        tracker.trackCustomEvent("promo", "x");
        tracker.trackCustomEvent("conviva_fragment_view", "{}");
        assertEquals(Collections.singleton("conviva_fragment_view"), customEvents("conviva_fragment_view").keySet());
    }

    @Test
    public void customTagsGoWithLaterEvents() throws Exception {
        TrackerController tracker = createTracker();
        Map<String, Object> tags = new HashMap<>();
        tags.put("a", "1");
        tags.put("b", 2);
        // Tags set here go with every later event as its cv/ct/1-0-0 context.
        tracker.setCustomTags(tags);
        tracker.trackCustomEvent("both", "x");
        // Removes only the key "a"; "b" stays.
        tracker.clearCustomTags(Collections.singleton("a"));
        tracker.trackCustomEvent("onlyB", "x");
        tracker.clearAllCustomTags();
        tracker.trackCustomEvent("none", "x");

        Map<String, JSONObject> events = customEvents("both", "onlyB", "none");
        JSONObject both = context(events.get("both"), "cv/ct/1-0-0").getJSONObject("data");
        assertEquals("1", both.getString("a"));
        assertEquals(2, both.getInt("b"));
        JSONObject onlyB = context(events.get("onlyB"), "cv/ct/1-0-0").getJSONObject("data");
        assertFalse(onlyB.has("a"));
        assertEquals(2, onlyB.getInt("b"));
        // With all tags cleared, the context is left off entirely.
        assertNull(context(events.get("none"), "cv/ct/1-0-0"));
    }

    @Test
    public void nothingIsSentWhilePaused() throws Exception {
        TrackerController tracker = createTracker();
        tracker.pause();
        assertFalse(tracker.isTracking());
        // Tracked while paused and never sent, even after resume.
        tracker.trackCustomEvent("paused", "x");
        tracker.resume();
        assertTrue(tracker.isTracking());
        tracker.trackCustomEvent("resumed", "x");
        assertEquals(Collections.singleton("resumed"), customEvents("resumed").keySet());
    }

    @Test
    public void traceparentOnlyForTargetUrls() throws Exception {
        TrackerController tracker = createTracker(appTraceparent());
        String traceparent = tracker.getTraceparentIdFor("https://app.example/v1/items?q=1");
        assertNotNull(traceparent);
        // The W3C traceparent shape: 00, a 32-hex trace id, a 16-hex parent id, and flags 00.
        assertTrue(traceparent, traceparent.matches("00-[0-9a-f]{32}-[0-9a-f]{16}-00"));
        // A host outside the target set gets null.
        assertNull(tracker.getTraceparentIdFor("https://other.example/v1"));
        // An unmodifiable list is taken as well, blanks left out.
        assertEquals(Set.of("app.example"), new TraceparentGenerationConfiguration().targetUrl(List.of("app.example", "")).getTargetUrl());
    }

    /**
     * App setting shared by both traceparent tests, targeting "app.example" only.
     */
    private static TraceparentGenerationConfiguration appTraceparent() {
        return new TraceparentGenerationConfiguration().targetUrl(Set.of("app.example"));
    }

    @Test
    public void remoteTraceparentConfigurationFollowsThePreference() throws Exception {
        // Read with remote enabled: pref 2 gives ids for both URLs, pref 1 only for the remote
        // one, and pref 0 only for the app one. force on the app setting with pref 1 keeps the app
        // URL and drops the remote one. Remote enabled false gives neither.
        String[][] cases = {
                // remote "enabled", "pref", app forces?, app URL answers?, remote URL answers?
                {"true", "2", "false", "true", "true"},
                {"true", "1", "false", "false", "true"},
                {"true", "0", "false", "true", "false"},
                {"true", "1", "true", "true", "false"},
                {"false", "2", "false", "false", "false"},
        };
        for (String[] c : cases) {
            TrackerController tracker = createTrackerWithRemote("\"traceparentconfig\": {\"enabled\": " + c[0]
                    + ", \"pref\": " + c[1] + ", \"targetUrl\": [\"remote.example\"]}", appTraceparent().force(Boolean.parseBoolean(c[2])));
            // Names the failing case in the assertion messages.
            String which = Arrays.toString(c);
            assertEquals(which, Boolean.parseBoolean(c[3]), tracker.getTraceparentIdFor("https://app.example/a") != null);
            assertEquals(which, Boolean.parseBoolean(c[4]), tracker.getTraceparentIdFor("https://remote.example/a") != null);
            // Each case needs a fresh SDK so its own remote configuration is the one applied.
            ConvivaAppAnalytics.cleanup();
            awaitSdkThread();
        }
    }
}
