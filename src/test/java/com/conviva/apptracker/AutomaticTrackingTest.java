/*
 * Drives a real tracker under Robolectric through its automatic tracking, namely lifecycle events,
 * ANR and crash reports, view clicks, navigation, deep links, video broadcasts, web view events
 * and diagnostic limits, and checks what reaches the mock collector. Events are matched as "schema
 * data" strings collected in seen: await reads collector requests until a matching string appears,
 * read appends one request's events, and assertNoneSeen inspects only what has been read so far.
 * JUnit makes a new instance per test, so seen starts empty in each test. restart cleans up and
 * waits for the SDK thread before building the next tracker.
 */
package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.Button;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.conviva.apptracker.configuration.Configuration;
import com.conviva.apptracker.configuration.CustomEventConfiguration;
import com.conviva.apptracker.configuration.DiagnosticInfoConfiguration;
import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.configuration.SessionConfiguration;
import com.conviva.apptracker.configuration.ViewClickConditionalCollectionConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.Tracker;
import com.conviva.apptracker.internal.tracker.TrackerWebViewInterface;
import com.conviva.apptracker.util.TimeMeasure;
import com.conviva.instrumentation.tracker.FragmentInstrumentation;
import com.conviva.instrumentation.tracker.NavigationInstrumentation;
import com.conviva.instrumentation.tracker.ViewInstrumentation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class AutomaticTrackingTest extends TestSupport {

    /** ShadowActivityManager has no setter for the processes in error state: this adds one. */
    @Implements(ActivityManager.class)
    public static class ErrorStateShadow extends ShadowActivityManager {
        /**
         * Written by the test thread and read when the SDK polls for error states; the test sets
         * it back to null in its finally block.
         */
        static volatile List<ActivityManager.ProcessErrorStateInfo> errors;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Returns exactly the list the test stored, or null when none is set.
            return errors;
        }
    }

    /**
     * Only its simple name matters: the fragment view event is expected to carry "HomeFragment".
     */
    static class HomeFragment { }

    /** "schema data" (without backslashes) of every event the collector got, read so far. */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void activityStartAndStopGiveForegroundThenBackgroundSentAtOnce() throws Exception {
        EmitterConfiguration batching = new EmitterConfiguration();
        batching.setBatchingInterval(600);
        // The one-hour foreground timeout keeps the first session open while the app is visible.
        createTracker(batching, new SessionConfiguration(new TimeMeasure(1, TimeUnit.HOURS), new TimeMeasure(0, TimeUnit.SECONDS)));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Waits until the foreground event has been handled, so it is processed before the stop.
        awaitSdkThread();
        Thread.sleep(10);
        activity.stop();

        // One request is expected to carry both events, in index order 1 then 2, despite the
        // batching interval.
        List<JSONObject> sent = nextRequestEvents(15000);
        assertEquals(2, sent.size());
        JSONObject foreground = sent.get(0), background = sent.get(1);
        assertEquals("cv/afg/1-0-0", eventData(foreground).getString("schema"));
        assertEquals("cv/abg/1-0-0", eventData(background).getString("schema"));
        assertEquals("{\"index\":1,\"isVisible\":true}", context(foreground, "spm/al/1-0-0").toString());
        assertEquals("{\"index\":2,\"isVisible\":false}", context(background, "spm/al/1-0-0").toString());
        // The session went to the background timeout (0 s), so the background event opened a new one.
        assertEquals(1, context(foreground, "sp/cs/1-0-2").getInt("sessionIndex"));
        assertEquals(2, context(background, "sp/cs/1-0-2").getInt("sessionIndex"));
    }

    @Test
    @Config(shadows = ErrorStateShadow.class)
    public void anrsExitRecordsAndCrashesReachTheCollector() throws Exception {
        // The exit records are added before the tracker is created, so they are present when it
        // starts.
        ShadowActivityManager shadow = shadowOf(context.getSystemService(ActivityManager.class));
        shadow.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, "Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream("\"main\" prio=5\n".getBytes())).build());
        shadow.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, "SIGSEGV").build());
        // Java crashes are reported from the crash file, not from the exit record.
        shadow.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, "java crash record").build());
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The replacement handler stands in for the one that was there before the tracker; the
        // assertion below proves the tracker passes the throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            createTracker();
            ActivityManager.ProcessErrorStateInfo anr = new ActivityManager.ProcessErrorStateInfo();
            // The pid of this process, so the error-state entry belongs to the app itself.
            anr.pid = Process.myPid();
            anr.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            anr.shortMsg = "ANR in com.example";
            ErrorStateShadow.errors = Collections.singletonList(anr);
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // join makes sure the uncaught handlers have run before handedOn is checked.
            crashing.join();
            assertEquals("boom", handedOn.get(0).getMessage());

            await("conviva_anr_v2", "Input dispatching timed out", "prio=5");
            await("conviva_crash_v2", "SIGSEGV", "native-crash");
            await("cv/ans/1-0-0", "ANR in com.example");
            // The crash file goes out at the crash sync, 10 s after the tracker started.
            await("conviva_crash_v2", "IllegalStateException", "boom");
            // Checked after all awaits, so every request read so far had no event built from the
            // REASON_CRASH exit record.
            assertNoneSeen("java crash record");
        } finally {
            ErrorStateShadow.errors = null;
            // Restored even when an await fails, so later tests keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void buttonClicksFollowTheViewClickConfiguration() throws Exception {
        // The block rule drops clicks whose elementText equals "Secret"; the other clicks still
        // pass.
        createTracker(new ViewClickConditionalCollectionConfiguration(new JSONObject(
                "{\"en\":true,\"block\":[{\"req\":{\"key\":\"elementText\",\"op\":\"==\",\"val\":\"Secret\"}}]}")));
        click("Secret");
        click("Buy");
        // The wrapper is built and then invoked directly, as instrumented code would do, yielding
        // a click with text "Wrapped".
        ViewInstrumentation.wrappedOnClick("Wrapped", () -> Unit.INSTANCE).invoke();
        await("conviva_click", "Buy", "Button");
        await("conviva_click", "Wrapped");
        assertNoneSeen("Secret");

        // With "en" false, click tracking is off; the custom marker is tracked after the click, so
        // waiting for it gives a stray click event time to be read first.
        TrackerController tracker = restart(new ViewClickConditionalCollectionConfiguration(new JSONObject("{\"en\":false}")));
        click("Disabled");
        tracker.trackCustomEvent("marker", "{}");
        await("marker");
        assertNoneSeen("Disabled");

        // A tracker without a view click configuration is not held to the removed ones' settings.
        restart();
        click("Secret");
        await("conviva_click", "Secret");
    }

    @Test
    public void navigationDeepLinksVideoAndWebPagesReachTheCollector() throws Exception {
        createTracker();
        NavController navController = new NavController();
        // Only an instrumented controller reports its navigate calls.
        NavigationInstrumentation.instrument(navController);
        navController.navigate(new NavDestination("composable", "home"));
        NavigationInstrumentation.setUserVisibleHint(new HomeFragment(), true);
        // An ACTION_VIEW intent handed to onNewIntent should produce a deep link event carrying
        // the URI.
        FragmentInstrumentation.onNewIntent(Robolectric.buildActivity(Activity.class).get(), new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://item/7")));
        await("conviva_deep_link", "myapp://item/7");
        // The default custom event blocklist holds both navigation events.
        assertNoneSeen("HomeFragment");
        assertNoneSeen("home");

        // An empty blocklist lets the navigation events through that the default list held back.
        restart(new CustomEventConfiguration(new JSONObject("{\"blocklist\":[]}")));
        navController = new NavController();
        NavigationInstrumentation.instrument(navController);
        Bundle arguments = new Bundle();
        arguments.putString("id", "42");
        // The route template "detail/{id}" with id=42 in the arguments is expected to arrive
        // filled in as "detail/42".
        navController.navigate(new NavDestination("composable", "detail/{id}"), arguments);
        NavigationInstrumentation.setUserVisibleHint(new HomeFragment(), true);
        // 5000000000 exceeds the int range; the await below checks it arrives intact as a long.
        context.sendBroadcast(new Intent(Tracker.VIDEO_SENSOR_EVENT_ACTION).putExtra("name", "c3.video.attempt")
                .putExtra("sid", 5000000000L).putExtra("pn", "main"));
        context.sendBroadcast(new Intent(Tracker.VIDEO_SENSOR_EVENT_ACTION)
                .putExtra("name", "c3.video.custom_event").putExtra("cen", "ad_clicked").putExtra("slot", "mid"));
        // Idling the main looper delivers the two broadcasts to the tracker's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = new WebView(context);
        ConvivaAppAnalytics.subscribeToWebViewEvents(webView);
        ((TrackerWebViewInterface) shadowOf(webView).getJavascriptInterface("ConvivaWebInterface"))
                .trackCustomEvent("web_purchase", "{\"sku\":\"a1\"}");
        await("conviva_compose_view", "detail/42");
        await("conviva_fragment_view", "HomeFragment");
        await("cv/ve/1-0-6", "c3.video.attempt", "\"sid\":5000000000", "\"pn\":\"main\"");
        await("ad_clicked", "mid");
        await("web_purchase", "a1");
    }

    @Test
    public void diagnosticMessagesAreLimitedPerMinute() throws Exception {
        // "lim" 10 caps diagnostic events at ten.
        DiagnosticInfoConfiguration diagnostics = new DiagnosticInfoConfiguration(new JSONObject("{\"en\":true,\"lim\":10}"));
        createTracker(diagnostics);
        awaitSdkThread();
        // The SDK's own messages count too: at least one went before these.
        for (int i = 0; i < 10; i++) {
            Logger.trackDiagnosticInfo("App", "message " + i);
        }
        await("di/jsonschema/1-0-4", "message 0", "\"cn\":\"App\"");
        // Keeps reading until 3 s pass with no request, so every diagnostic event sent is in seen.
        while (read(3000)) { } // until the collector gets nothing more
        // At least one SDK message plus the ten app messages makes 11 or more against a cap of 10,
        // so exactly ten arrive and the last one, "message 9", is dropped.
        assertEquals(10, seen.stream().filter(event -> event.contains("di/jsonschema")).count());
        assertNoneSeen("message 9");

        // A new tracker starts with a fresh limit.
        restart(diagnostics);
        Logger.trackDiagnosticInfo("App", "fresh");
        await("di/jsonschema/1-0-4", "fresh");
    }

    /**
     * Every exit record gets the same fixed timestamp of 1000.
     */
    private static ApplicationExitInfoBuilder exit(int reason, String description) {
        return ApplicationExitInfoBuilder.newBuilder().setReason(reason).setDescription(description).setTimestamp(1000);
    }

    /** A button whose listener calls ViewInstrumentation.onClick, as instrumented app code does. */
    private void click(String text) {
        Button button = new Button(context);
        button.setText(text);
        // The method reference stands in for the call that instrumented listeners make.
        button.setOnClickListener(ViewInstrumentation::onClick);
        button.performClick();
    }

    private TrackerController restart(Configuration... configurations) throws Exception {
        // Waiting for the SDK thread after cleanup lets the old tracker's queued work finish
        // before the new tracker exists.
        ConvivaAppAnalytics.cleanup();
        awaitSdkThread();
        return createTracker(configurations);
    }

    /** Reads events until one (read now or before) has every part in its "schema data" text. */
    private void await(String... parts) throws Exception {
        // One 20 s deadline covers every read in this call.
        long end = System.currentTimeMillis() + 20000;
        // Scanning restarts at index 0, so an event read by an earlier await can satisfy this one.
        for (int next = 0; ; next++) {
            while (next == seen.size()) {
                // Math.max keeps the timeout at least 1 ms once the deadline has passed, so read
                // returns false at once and the assertion lists everything seen.
                assertTrue("no event with " + String.join(", ", parts) + " in " + seen, read(Math.max(1, end - System.currentTimeMillis())));
            }
            // Each part must be a substring of the same event string.
            if (Arrays.stream(parts).allMatch(seen.get(next)::contains)) {
                return;
            }
        }
    }

    /** Adds the events of the next collector request to seen; false when none comes in time. */
    private boolean read(long timeoutMillis) throws Exception {
        List<JSONObject> events = nextRequestEvents(timeoutMillis);
        // A null result means no request came in time and is treated as no events.
        for (JSONObject event : events == null ? Collections.<JSONObject>emptyList() : events) {
            JSONObject data = eventData(event);
            // Backslashes are stripped so escaped quotes in nested JSON text match plain patterns
            // such as "\"sid\":5000000000".
            seen.add(data.getString("schema") + " " + data.get("data").toString().replace("\\", ""));
        }
        return events != null;
    }

    private void assertNoneSeen(String part) {
        // The failure message shows every event string read so far.
        assertFalse(seen.toString(), seen.stream().anyMatch(event -> event.contains(part)));
    }
}
