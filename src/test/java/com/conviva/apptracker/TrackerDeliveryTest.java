package com.conviva.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.event.ButtonClick;
import com.conviva.apptracker.event.UnStructured;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerDeliveryTest extends TestSupport {

    @Test
    public void trackedEventsReachTheCollector() throws Exception {
        TrackerController tracker = createTracker();
        assertSame(tracker, ConvivaAppAnalytics.getTracker());
        assertSame(tracker, createTracker());
        assertEquals("CAT", tracker.getNamespace());

        tracker.track(new UnStructured("greeting", "{\"a\":1}"));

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
}
