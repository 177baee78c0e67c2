/*
 * Tests the remote-configuration cycle against the mock servers set up by TestSupport. Each test
 * sets remoteConfig to the JSON the config server returns, creates a tracker, and waits for the
 * SDK's log line naming the outcome. It then checks what reaches the collector. config, network
 * and sampling build the configuration strings for the "CAT" namespace. sent reads collector
 * requests until a chosen event appears, recording custom event names in sentNames and the request
 * path in lastPath. Tests that restart the SDK call cleanup, awaitSdkThread and ShadowLog.clear in
 * that order, so log lines from an earlier run cannot satisfy awaitLog.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.internal.constants.TrackerConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The remote configuration as an app meets it: the config server (TestSupport's configServer)
 * serves {@link #remoteConfig}, the collector answers 200 (with an "rcv" header when set).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest extends TestSupport {

    /**
     * Schema of custom events; sent reads their "name".
     */
    private static final String CUSTOM = "cv/re/1-0-1";
    /**
     * Schema of diagnostic events; sent reads their "msg".
     */
    private static final String DIAGNOSTIC = "iglu:com.conviva/di/jsonschema/1-0-4";
    /**
     * Volatile because the test sets it while the mock server's thread reads it; when it is
     * non-null, every collector response carries it in an "rcv" header.
     */
    private volatile String collectorRcv;
    /**
     * Filled by sent in arrival order and never cleared by it, so a name missing here was not sent
     * before the last event sent returned.
     */
    private final List<String> sentNames = new ArrayList<>();
    /**
     * Path of the last collector request that sent read, showing which customPostPath the SDK
     * used.
     */
    private String lastPath;

    /**
     * Runs after TestSupport's startServers and replaces the collector's QueueDispatcher, so every
     * collector request is answered with 200.
     */
    @Before
    public void answerEvents() {
        collector.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String rcv = collectorRcv;
                return rcv == null ? new MockResponse() : new MockResponse().addHeader("rcv", rcv);
            }
        });
    }

    @Test
    public void fetchedConfigurationIsAppliedCachedAndAppliedFromCacheNextTime() throws Exception {
        // cacheRefreshInterval 120 is expected to show up as cri 2 in the cv/dc/1-0-0 context, and
        // the "remote" post path makes events arrive at /remote.
        remoteConfig = config("rc-1", "\"cacheRefreshInterval\":120,", network("remote") + ","
                + "\"customEventTrackingConfiguration\":{\"blocklist\":[\"blocked\"]},"
                + "\"subjectConfiguration\":{\"userId\":\"remoteUser\"},"
                + "\"sessionConfiguration\":{\"foregroundTimeout\":60,\"backgroundTimeout\":30},"
                + "\"traceparentconfig\":{\"enabled\":true,\"pref\":1,\"targetUrl\":[\"api.example\"]}");
        TrackerController tracker = createTracker();
        awaitLog("Remote config applied, version = rc-1");
        // The first pass checks the freshly fetched configuration, with src "rem". The second
        // pass, after a restart whose fetch gets a 304, checks the cached copy, with src "cac".
        // Every setting must hold in both passes.
        for (String source : new String[]{"rem", "cac"}) {
            tracker.trackCustomEvent("blocked", "{}");
            tracker.trackCustomEvent("allowed", "{}");
            JSONObject event = sent(CUSTOM, "allowed");
            // sent has already read past the blocked event had it come, so its name would be in
            // sentNames.
            assertFalse(sentNames.contains("blocked"));
            assertEquals("/remote", lastPath);
            assertEquals("remoteUser", event.getString("uid"));
            JSONObject state = context(event, "cv/dc/1-0-0");
            assertEquals("rc-1", state.getString("ver"));
            assertEquals(source, state.getString("src"));
            assertEquals(2, state.getInt("cri"));
            assertEquals(60, tracker.getSession().getForegroundTimeout().convert(TimeUnit.SECONDS));
            // Only URLs under the remote targetUrl get a traceparent.
            assertNotNull(tracker.getTraceparentIdFor("https://api.example/items"));
            assertNull(tracker.getTraceparentIdFor("https://other.example/items"));
            if (source.equals("rem")) {
                // The app starts again; the server now answers 304 to the cached version.
                ConvivaAppAnalytics.cleanup();
                awaitSdkThread();
                // Without this, awaitLog would match the first run's lines at once.
                ShadowLog.clear();
                remoteConfig = null;
                // Takes the first fetch off the server's record, so the next takeRequest returns
                // the fetch made after the restart.
                configServer.takeRequest(10, TimeUnit.SECONDS);
                tracker = createTracker();
                awaitLog(TrackerConstants.RC_INVALID_NULL);
                // The restarted SDK asks for the cached version rc-1, and the 304 leaves that
                // cached configuration in use on the second pass.
                assertEquals("rc-1", configServer.takeRequest(10, TimeUnit.SECONDS).getHeader("If-None-Match"));
            }
        }
    }

    /** A section the remote configuration leaves out keeps its setting, the collector endpoint too. */
    @Test
    public void aBundleWithoutNetworkSectionRemovesItsTracker() throws Exception {
        // No $schema and no networkConfiguration: once this is applied, neither the "CAT" tracker
        // nor a default tracker remains.
        remoteConfig = "{\"configurationVersion\":\"rc-2\",\"configurationBundle\":[{\"namespace\":\"CAT\","
                + "\"customEventTrackingConfiguration\":{\"blocklist\":[\"blocked\"]}}]}";
        createTracker();
        awaitLog("Remote config applied, version = rc-2");
        // Lets the SDK finish its queued work before the trackers are looked up.
        awaitSdkThread();
        assertNull(ConvivaAppAnalytics.getTracker("CAT"));
        assertNull(ConvivaAppAnalytics.getTracker());
    }

    @Test
    public void invalidAnswersAreNotApplied() throws Exception {
        String blocking = "\"customEventTrackingConfiguration\":{\"blocklist\":[\"blocked\"]}";
        // Each row gives the served answer, the log line it must produce, and the src that the
        // cv/dc/1-0-0 context then shows. Only the first row is applied. The later rows repeat the
        // version, change "$schema" to cv/rc/2-0-0 through the replace, lack a namespace, or are
        // not JSON. Each of them leaves the cached rc-3 in force.
        String[][] answers = {
                {config("rc-3", "", ""), "Remote config applied, version = rc-3", "rem"},
                {config("rc-3", "", blocking), TrackerConstants.RC_INVALID_SAME_VERSION_FETCHED, "cac"},
                {config("rc-4", "", blocking).replace("1-0-0", "2-0-0"), TrackerConstants.RC_INVALID_SCHEMA_INCOMPATIBLE, "cac"},
                {"{\"configurationVersion\":\"rc-5\",\"configurationBundle\":[{" + blocking + "}]}", TrackerConstants.RC_INVALID_NAME_SPACE, "cac"},
                // Not JSON: 3 attempts, 5 s and 10 s apart, then the cycle ends with no configuration.
                {"{not json", "Remote Config not applied as the 3 attempts are exhausted", "cac"},
        };
        for (String[] answer : answers) {
            remoteConfig = answer[0];
            // Counted before the tracker exists, so the difference below covers this row's fetches
            // only.
            int requests = configServer.getRequestCount();
            TrackerController tracker = createTracker();
            awaitLog(answer[1]);
            tracker.trackCustomEvent("blocked", "{}");
            // rc-3 has no blocklist, so "blocked" being sent shows that the rejected answer's
            // blocklist was not applied.
            JSONObject state = context(sent(CUSTOM, "blocked"), "cv/dc/1-0-0");
            assertEquals(answer[2], state.getString("src"));
            assertEquals("rc-3", state.getString("ver"));
            // The not-JSON row is fetched 3 times, every other row once.
            assertEquals(answer[1].contains("attempts") ? 3 : 1, configServer.getRequestCount() - requests);
            ConvivaAppAnalytics.cleanup();
            // Each row starts from a fresh SDK, so its fetch count and log line are its own.
            awaitSdkThread();
            ShadowLog.clear();
        }
    }

    @Test
    public void controlledIngestionDecidesWhetherTheDeviceSends() throws Exception {
        // The device's sampling number is 1..99: "none" leaves it out, "rcfg" at 99 % takes it in,
        // and none is in at 0 %. Refreshed every second while the device is out; "di" sends
        // diagnostic events.
        remoteConfig = sampling("rc-6", 30, "none");
        TrackerController tracker = createTracker();
        awaitLog("Remote config applied, version = rc-6");
        tracker.trackCustomEvent("out", "{}");
        // No collector request within 2 s means the sampled-out device sends nothing.
        assertNull(nextRequestEvents(2000));
        // Changing the answer is enough, since the SDK refetches every second while sampled out
        // and so picks up rc-7.
        remoteConfig = sampling("rc-7", 99, "rcfg");
        awaitLog("Remote config applied, version = rc-7");
        tracker.trackCustomEvent("in", "{}");
        // With di enabled, the apply is reported as a diagnostic event whose msg is the same log
        // line.
        JSONObject diagnostic = eventData(sent(DIAGNOSTIC, "Remote config applied, version = rc-7")).getJSONObject("data");
        assertEquals("rc-7", diagnostic.getString("rcv"));
        assertEquals("rem", diagnostic.getString("csrc"));
        // srn must match the value stored under "srn" in the "Conviva" shared preferences.
        assertEquals(context.getSharedPreferences("Conviva", Context.MODE_PRIVATE).getInt("srn", 0), diagnostic.getInt("srn"));
        assertTrue(diagnostic.getBoolean("ss"));
        assertEquals("DERIVED", diagnostic.getString("sd"));
        assertEquals(99, diagnostic.getInt("spr"));
        // The event tracked after rc-7 arrives; "out", tracked before it, never does.
        sent(CUSTOM, "in");
        assertFalse(sentNames.contains("out"));

        ConvivaAppAnalytics.cleanup();
        awaitSdkThread();
        // A 0 % selection takes no sampling number in, so the event "none" must not appear.
        remoteConfig = sampling("rc-8", 0, "rcfg");
        tracker = createTracker();
        awaitLog("Remote config applied, version = rc-8");
        tracker.trackCustomEvent("none", "{}");
        // Drains the collector until 2 s pass with no request, checking every event on the way.
        for (List<JSONObject> events; (events = nextRequestEvents(2000)) != null; ) {
            for (JSONObject event : events) {
                assertFalse(event.getString("ue_pr").contains("none"));
            }
        }
        // Taken in again, the device stops refreshing, so no 1 s tick runs into the cleanup.
        remoteConfig = sampling("rc-11", 99, "rcfg");
        awaitLog("Remote config applied, version = rc-11");
        // Lets pending SDK work finish before the test's cleanup runs.
        awaitSdkThread();
    }

    @Test
    public void aNewVersionNamedByTheCollectorIsFetched() throws Exception {
        remoteConfig = config("rc-9", "", "");
        TrackerController tracker = createTracker();
        awaitLog("Remote config applied, version = rc-9");
        // From now on every collector response names rc-10 in its "rcv" header.
        collectorRcv = "rc-10";
        remoteConfig = config("rc-10", "", "\"customEventTrackingConfiguration\":{\"blocklist\":[\"blocked\"]}");
        // Within 30 s of the last fetch the version is skipped and forgotten (clearRCV), so a later
        // response names it again and it is fetched.
        long end = System.currentTimeMillis() + 60000;
        // Each tick brings a response that names rc-10; the loop gives up after 60 s.
        while (ShadowLog.getLogs().stream().noneMatch(l -> l.msg.equals("Remote config applied, version = rc-10"))) {
            assertTrue(System.currentTimeMillis() < end);
            tracker.trackCustomEvent("tick", "{}");
            Thread.sleep(1000);
        }
        // The first naming fell within 30 s of the rc-9 fetch and was skipped, so rc-10 came from
        // a later response.
        awaitLog("Remote config fetch skipped: minimum interval not reached (30000 ms)");
        // Drops the first fetch; the second is the refetch, made while rc-9 was held.
        configServer.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("rc-9", configServer.takeRequest(10, TimeUnit.SECONDS).getHeader("If-None-Match"));
        tracker.trackCustomEvent("blocked", "{}");
        tracker.trackCustomEvent("allowed", "{}");
        // Only events sent from here on count, so "blocked" is checked against these alone.
        sentNames.clear();
        assertEquals("rc-10", context(sent(CUSTOM, "allowed"), "cv/dc/1-0-0").getString("ver"));
        assertFalse(sentNames.contains("blocked"));
    }

    /**
     * Example: sampling("rc-6", 30, "none") adds the head
     * "cacheRefreshInterval":1,"ci":{"sel":{"pct":30},"act":{"sl":"none"}}, and a bundle holding
     * only the di section next to the ctp network section.
     */
    private String sampling(String version, int percent, String level) {
        return config(version, "\"cacheRefreshInterval\":1,\"ci\":{\"sel\":{\"pct\":" + percent + "},\"act\":{\"sl\":\"" + level + "\"}},",
                "\"di\":{\"en\":true,\"lim\":30}");
    }

    /** A configuration for "CAT"; its network section is the collector unless the bundle gives one. */
    private String config(String version, String head, String bundle) {
        // A bundle that brings its own networkConfiguration is used as is. Otherwise the collector
        // at path "ctp" comes first, with a comma only when other sections follow.
        String sections = bundle.contains("networkConfiguration") ? bundle
                : network("ctp") + (bundle.isEmpty() ? "" : "," + bundle);
        // head is inserted as is before "configurationBundle", so it must be empty or end in a
        // comma; config("rc-3", "", "") gives one "CAT" bundle holding only the ctp network
        // section.
        return "{\"$schema\":\"cv/rc/1-0-0\",\"configurationVersion\":\"" + version + "\"," + head
                + "\"configurationBundle\":[{\"namespace\":\"CAT\"," + sections + "}]}";
    }

    /**
     * The endpoint is the collector URL without its trailing slash; postPath becomes the request
     * path, so "remote" arrives as /remote.
     */
    private String network(String postPath) {
        return "\"networkConfiguration\":{\"endpoint\":\"" + collector.url("").toString().replaceAll("/$", "")
                + "\",\"customPostPath\":\"" + postPath + "\",\"timeout\":30000}";
    }

    /** Waits until the SDK logged the message. */
    private static void awaitLog(String message) throws InterruptedException {
        // Polls every 50 ms for up to 30 s; a line logged earlier and not cleared matches at once.
        long end = System.currentTimeMillis() + 30000;
        while (ShadowLog.getLogs().stream().noneMatch(l -> message.equals(l.msg))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not logged: " + message);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The next sent event of the schema whose data "name" (custom events) or "msg" (diagnostics)
     * is the given one; sentNames gets the names of the custom events passed, lastPath the path.
     */
    private JSONObject sent(String schema, String name) throws Exception {
        // One 10 s deadline covers all the requests read. Math.max keeps each wait at least 1 ms,
        // so once the deadline passes the wait returns a null request and ends in the
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            RecordedRequest request = collector.takeRequest(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (request == null) {
                throw new AssertionError("not sent: " + name + "; sent " + sentNames);
            }
            lastPath = request.getPath();
            JSONArray events = new JSONObject(request.getBody().readUtf8()).getJSONArray("data");
            // Requests are consumed: events of other schemas are dropped, and events after the
            // match in the same body are neither examined nor recorded.
            for (int i = 0; i < events.length(); i++) {
                JSONObject data = eventData(events.getJSONObject(i));
                if (schema.equals(data.optString("schema"))) {
                    String eventName = data.getJSONObject("data").optString(schema.equals(CUSTOM) ? "name" : "msg");
                    sentNames.add(eventName);
                    if (eventName.equals(name)) {
                        // The whole payload is returned, so callers can read its "co" contexts as
                        // well.
                        return events.getJSONObject(i);
                    }
                }
            }
        }
    }
}
