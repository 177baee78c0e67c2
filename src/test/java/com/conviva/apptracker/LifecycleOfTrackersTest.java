/*
 * Exercises the tracker lifecycle through the static analytics facade: how the client id is
 * generated and kept, what happens when one tracker is removed, what removeAllTrackers does, and
 * what cleanup does. Each test creates trackers, tracks UnStructured events and reads back what
 * the collector received. It also inspects the SharedPreferences copy of the SDK config, the
 * receivers registered on the Robolectric application and the default uncaught exception handler.
 * To prove that nothing was sent, customEvents keeps listening past a deadline. Events tracked on
 * removed trackers must therefore be queued before that final wait.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.event.UnStructured;
import com.conviva.apptracker.event.VideoSensorReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class LifecycleOfTrackersTest extends TestSupport {

    @Test
    public void clientIdIsGeneratedStoredKeptAndSentWithTheInstanceId() throws Exception {
        forgetClientIdInMemory(); // a first start: nothing in memory, nothing stored
        String generated = ConvivaAppAnalytics.getClientId(context);
        // A generated id has four dot-separated digit groups, the same shape setClientId accepts
        // below.
        assertTrue(generated, generated.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        // The stored copy sits under clId in the sdkConfig JSON. Clearing the in-memory field next
        // proves that getClientId falls back to it.
        assertEquals(generated, storedSdkConfig().getString("clId"));
        forgetClientIdInMemory(); // a later start reads the stored id
        assertEquals(generated, ConvivaAppAnalytics.getClientId(context));

        assertTrue(ConvivaAppAnalytics.setClientId(context, "12.345.6789.0"));
        // Rejected cases: empty, three or five groups, a non-digit group, an empty group, and a
        // 20-digit group, which is beyond the range of a long.
        for (String malformed : new String[]{"", "1.2.3", "1.2.3.4.5", "1.2.x.4", "1..3.4", "99999999999999999999.1.2.3"}) {
            assertFalse(malformed, ConvivaAppAnalytics.setClientId(context, malformed));
        }
        // Rejected calls leave the last accepted id in place, both in memory and in storage.
        assertEquals("12.345.6789.0", ConvivaAppAnalytics.getClientId(context));
        assertEquals("12.345.6789.0", storedSdkConfig().getString("clId"));

        TrackerController tracker = createTracker();
        tracker.track(new UnStructured("first", "{}"));
        JSONObject first = nextCustomEvent("first");
        // Each event carries the client id as clid and the current instance id as iid.
        assertEquals("12.345.6789.0", first.getString("clid"));
        assertEquals(ConvivaAppAnalytics.getInstanceId(), first.getInt("iid"));

        // A restart of the tracker keeps the client id (and its stored copy) but has a new instance id.
        assertTrue(ConvivaAppAnalytics.removeTracker(tracker));
        createTracker().track(new UnStructured("second", "{}"));
        JSONObject second = nextCustomEvent("second");
        assertEquals("12.345.6789.0", second.getString("clid"));
        assertEquals(ConvivaAppAnalytics.getInstanceId(), second.getInt("iid"));
        assertNotEquals(first.getInt("iid"), second.getInt("iid"));
        // The new instance id is written back to storage under iId, next to the unchanged clId.
        assertEquals(ConvivaAppAnalytics.getInstanceId(), storedSdkConfig().getInt("iId"));
        assertEquals("12.345.6789.0", storedSdkConfig().getString("clId"));
    }

    @Test
    public void removedTrackersSendNothingMoreAndANewOneDelivers() throws Exception {
        // Captured before any tracker exists. This lets the test check that trackers replace the
        // handler and that removing the last one puts this one back.
        Thread.UncaughtExceptionHandler appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        EmitterConfiguration batching = new EmitterConfiguration();
        batching.setBatchingInterval(1); // fires 1 to 6 s later, after the removal
        TrackerController main = ConvivaAppAnalytics.createTracker(context, "customerKey", "testApp", collectorConfiguration(), batching);
        // A second tracker, named other, that sends each event at once. It must keep working after
        // main is removed.
        TrackerController other = ConvivaAppAnalytics.createTracker(context, "other", "customerKey", "testApp", collectorConfiguration(), sendEachEvent());
        main.track(new UnStructured("pending", "{}")); // waits for the batching timer
        awaitSdkThread();
        // The final wait for the events of the new tracker is measured from this moment, so a
        // batch still pending from main has time to show up.
        long removedAt = System.currentTimeMillis();

        assertTrue(ConvivaAppAnalytics.removeTracker(main));
        // A second removal of the same tracker returns false.
        assertFalse(ConvivaAppAnalytics.removeTracker(main));
        // main was created without a name and so was the default tracker. Neither the name CAT nor
        // the default lookup finds a tracker after its removal.
        assertNull(ConvivaAppAnalytics.getTracker("CAT"));
        assertNull(ConvivaAppAnalytics.getTracker());
        assertSame(other, ConvivaAppAnalytics.getTracker("other"));
        // While other is alive, exactly one VideoSensorReceiver stays registered and the crash
        // handler stays replaced.
        assertEquals(1, videoSensorReceivers());
        assertNotSame(appCrashHandler, Thread.getDefaultUncaughtExceptionHandler());
        // Tracked on a removed tracker: it must never appear among the collected events.
        main.track(new UnStructured("afterRemoval", "{}"));
        other.track(new UnStructured("fromOther", "{}"));
        // With until 0, collection stops as soon as fromOther arrives.
        assertEquals(Arrays.asList("other:fromOther"), customEvents("fromOther", 0));

        ConvivaAppAnalytics.removeAllTrackers();
        assertNull(ConvivaAppAnalytics.getTracker("other"));
        // Removing the last tracker unregisters the receiver and restores the captured crash
        // handler.
        assertEquals(0, videoSensorReceivers());
        assertSame(appCrashHandler, Thread.getDefaultUncaughtExceptionHandler());
        other.track(new UnStructured("afterRemoveAll", "{}"));

        // A fresh default tracker is a new object, and the default lookup returns it.
        TrackerController again = createTracker();
        assertNotSame(main, again);
        assertSame(again, ConvivaAppAnalytics.getTracker());
        again.track(new UnStructured("again", "{}"));
        // The batching timer of the removed tracker would have fired by now (interval + jitter <= 6 s).
        assertEquals(Arrays.asList("CAT:again"), customEvents("again", removedAt + 7000));
    }

    @Test
    public void afterCleanupOldTrackersSendNothingAndCreateTrackerWorksAgain() throws Exception {
        // Config fetches for customerKey hang with no answer, so the remote configuration of old
        // never completes. Every other key gets 304.
        configServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The first customer's fetch never gets an answer.
                return request.getPath().contains("/customerKey/")
                        ? new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                        : new MockResponse().setResponseCode(304);
            }
        });
        TrackerController old = createTracker();
        // Waits until the fetch of old has actually reached the server, so cleanup runs while that
        // request is still in flight.
        assertTrue(configServer.takeRequest(10, TimeUnit.SECONDS).getPath().contains("/customerKey/"));
        ConvivaAppAnalytics.cleanup();
        assertNull(ConvivaAppAnalytics.getTracker());
        // old is no longer registered, so this event must not appear among the events collected
        // later.
        old.track(new UnStructured("afterCleanup", "{}"));
        // Created before cleanup's work ran on the SDK thread: it stays alive, and its remote
        // configuration is fetched afresh, for its own customer key.
        TrackerController quick = ConvivaAppAnalytics.createTracker(context, "otherKey", "testApp", collectorConfiguration(), sendEachEvent());
        assertNotSame(old, quick);
        // The next request the config server sees must be the fetch for otherKey.
        RecordedRequest fetch = configServer.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(fetch != null && fetch.getPath().contains("/otherKey/"));
        quick.track(new UnStructured("quick", "{}"));
        // quick sends under the namespace CAT even though its customer key differs.
        assertEquals(Arrays.asList("CAT:quick"), customEvents("quick", 0));

        ConvivaAppAnalytics.cleanup();
        // Timers, executors and emitters shut down: the SDK's threads end. (Waiting through the
        // SDK thread could start a new one once cleanup's task has shut the old one down.)
        long end = System.currentTimeMillis() + 5000;
        while (!sdkThreads().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Compared as lists, so a failure prints the names of the surviving threads.
        assertEquals(new ArrayList<String>(), sdkThreads());
        assertEquals(0, videoSensorReceivers());
        // Tracked after the full cleanup: only fresh may arrive.
        quick.track(new UnStructured("afterCleanup", "{}"));
        createTracker().track(new UnStructured("fresh", "{}"));
        // until is set 1 s past this call, so after fresh arrives, listening goes on up to that
        // point and a late afterCleanup event would still be caught.
        assertEquals(Arrays.asList("CAT:fresh"), customEvents("fresh", System.currentTimeMillis() + 1000));
    }

    /**
     * Live threads whose names start with CV_, counted as the SDK's own threads.
     */
    private static List<String> sdkThreads() {
        List<String> names = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("CV_")) {
                names.add(thread.getName());
            }
        }
        return names;
    }

    /**
     * Clears the static clientId by reflection, so the next getClientId behaves like a first start
     * that can only read storage.
     */
    private static void forgetClientIdInMemory() throws Exception {
        Field clientId = ConvivaAppAnalytics.class.getDeclaredField("clientId");
        clientId.setAccessible(true);
        clientId.set(null, null);
    }

    private JSONObject storedSdkConfig() throws Exception {
        // With no stored value, the default "{}" yields an empty object, and the getString calls
        // on it then throw.
        return new JSONObject(context.getSharedPreferences("Conviva", 0).getString("sdkConfig", "{}"));
    }

    private int videoSensorReceivers() {
        int count = 0;
        // Counts the VideoSensorReceiver instances among all receivers registered on the
        // Robolectric application.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            count += receiver instanceof VideoSensorReceiver ? 1 : 0;
        }
        return count;
    }

    /** "tna:name" of the custom events received until one named last came and until passed (15 s at most). */
    private List<String> customEvents(String last, long until) throws Exception {
        List<String> names = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        boolean lastCame = false;
        long left;
        // Before last arrives, the deadline is the 15 s cap. Afterwards it is until, held to that
        // same cap. With until 0 the loop ends as soon as last is seen. With until = removedAt +
        // 7000, it keeps reading until that moment.
        while ((left = (lastCame ? Math.min(until, end) : end) - System.currentTimeMillis()) > 0) {
            List<JSONObject> events = nextRequestEvents(left);
            // A null batch means nothing arrived in time. It is treated as empty, and the loop
            // condition decides whether to keep waiting.
            for (JSONObject event : events == null ? new ArrayList<JSONObject>() : events) {
                JSONObject data = eventData(event);
                // Only cv/re/1-0-1 events are collected. Each is named by its tna namespace and
                // its event name.
                if ("cv/re/1-0-1".equals(data.optString("schema"))) {
                    String name = data.getJSONObject("data").getString("name");
                    names.add(event.getString("tna") + ":" + name);
                    lastCame |= name.equals(last);
                }
            }
        }
        return names;
    }
}
