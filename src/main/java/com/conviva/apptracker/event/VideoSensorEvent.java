/*
 * Converts a loosely typed video event map into typed fields and back into a filtered payload. The
 * constructor reads each known short key from the map, parsing numbers from their string form and
 * keeping the two flag values as text; getDataPayload then emits only fields holding a non-empty
 * string, a positive number, a recognized boolean or a non-empty map. The static helpers work on
 * the raw map instead: isCustomVideoEvent tests a name against three custom event types, and
 * prepareCustomEventPayload reshapes such a map into a name and a JSON body.
 */
package com.conviva.apptracker.event;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class VideoSensorEvent extends AbstractSelfDescribing {
    private static final String TAG = VideoSensorEvent.class.getSimpleName();
    private static final Set<String> VIDEO_TO_CUSTOM_EVENT_TYPES = Set.of(
        "c3.sdk.custom_event",
        "c3.video.custom_event",
        "c3.ad.custom_event"
    );

    @Nullable
    public String eventName;

    public int iid;
    public String clid;
    public long sid;
    /**
     * Starts at -1 rather than 0 so that a start time of 0 read from the map is still emitted,
     * since getDataPayload checks st >= 0, while an absent one is not.
     */
    public long st = -1;
    public double sst;
    public String pn;
    public String vid;
    public int cl;
    public String an;
    public String lv;
    public String url;
    public HashMap<?, ?> tags;
    public String fw;
    public String fwv;
    public String mn;
    public String mv;
    public long br;
    public long avgbr;
    public String err;
    public String ft;
    public HashMap<?, ?> newStateChange;
    public HashMap<?, ?> oldStateChange;
    public String cen;
    public HashMap<?, ?> ced;

    public VideoSensorEvent(@NonNull String eventName, @NonNull HashMap<String, Object> eventMap) {
        // All parsing shares one try block: the first bad value (a non-numeric string for a
        // number, or a wrong type for a String or HashMap cast) stops the rest, leaving earlier
        // fields set and later ones at their defaults, and is only logged, so construction never
        // throws from here.
        try {
            Preconditions.checkNotNull(eventName);
            Preconditions.checkNotNull(eventMap);

            this.eventName = eventName;

            if (eventMap.containsKey("iid")) {
                // Numbers go through String.valueOf first, so Integer, Long and numeric String
                // values all parse, e.g. 42 or "42" gives 42; a key present with a null value
                // becomes "null" and throws NumberFormatException.
                this.iid = Integer.parseInt(String.valueOf(eventMap.get("iid")));
            }
            if (eventMap.containsKey("clid")) {
                this.clid = (String) eventMap.get("clid");
            }
            if (eventMap.containsKey("sid")) {
                this.sid = Long.parseLong(String.valueOf(eventMap.get("sid")));
            }
            if (eventMap.containsKey("st")) {
                this.st = Long.parseLong(String.valueOf(eventMap.get("st")));
            }
            if (eventMap.containsKey("sst")) {
                this.sst = Double.parseDouble(String.valueOf(eventMap.get("sst")));
            }
            if (eventMap.containsKey("pn")) {
                this.pn = (String) eventMap.get("pn");
            }
            if (eventMap.containsKey("vid")) {
                this.vid = (String) eventMap.get("vid");
            }
            if (eventMap.containsKey("an")) {
                this.an = (String) eventMap.get("an");
            }
            if (eventMap.containsKey("lv")) {
                // Kept as text so that a Boolean true and the string "TRUE" both become values
                // getDataPayload recognizes; anything else, including a null value turned into
                // "null", is later left out of the payload.
                this.lv = String.valueOf(eventMap.get("lv"));
            }
            if (eventMap.containsKey("url")) {
                this.url = (String) eventMap.get("url");
            }
            if (eventMap.containsKey("cl")) {
                this.cl = Integer.parseInt(String.valueOf(eventMap.get("cl")));
            }
            // Unlike newsc, oldsc and ced below, tags is type-checked first, so a value that is
            // not a HashMap is skipped instead of ending the parsing.
            if (eventMap.containsKey("tags") &&
                    eventMap.get("tags") instanceof HashMap<?, ?>) {
                this.tags = (HashMap<?, ?>) eventMap.get("tags");
            }
            if (eventMap.containsKey("fw")) {
                this.fw = (String) eventMap.get("fw");
            }
            if (eventMap.containsKey("fwv")) {
                this.fwv = (String) eventMap.get("fwv");
            }
            if (eventMap.containsKey("mn")) {
                this.mn = (String) eventMap.get("mn");
            }
            if (eventMap.containsKey("mv")) {
                this.mv = (String) eventMap.get("mv");
            }
            if (eventMap.containsKey("br")) {
                this.br = Long.parseLong(String.valueOf(eventMap.get("br")));
            }
            if (eventMap.containsKey("avgbr")) {
                this.avgbr = Long.parseLong(String.valueOf(eventMap.get("avgbr")));
            }
            if (eventMap.containsKey("err")) {
                this.err = (String) eventMap.get("err");
            }
            if (eventMap.containsKey("ft")) {
                this.ft = String.valueOf(eventMap.get("ft"));
            }
            if (eventMap.containsKey("newsc")) {
                this.newStateChange = (HashMap<?, ?>) eventMap.get("newsc");
            }
            if (eventMap.containsKey("oldsc")) {
                this.oldStateChange = (HashMap<?, ?>) eventMap.get("oldsc");
            }
            if (eventMap.containsKey("cen")) {
                this.cen = (String) eventMap.get("cen");
            }
            if (eventMap.containsKey("ced")) {
                this.ced = (HashMap<?, ?>) eventMap.get("ced");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in VideoSensorEvent :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Set.of sets throw NullPointerException on contains(null), so a null name here throws rather
     * than returning false.
     */
    public static boolean isCustomVideoEvent(String eventName) {
        return VIDEO_TO_CUSTOM_EVENT_TYPES.contains(eventName);
    }

    /**
     * Returns the given name with an empty JSONObject when the name is null or blank or the map is
     * null. Otherwise it mutates the caller's map: "cen", if present, is removed and its text
     * becomes the returned name, and "name" is removed. E.g. name "c3.ad.custom_event" with {cen:
     * "skip", name: "c3.ad.custom_event", pos: 3} gives ("skip", {"pos": 3}).
     */
    public static Pair<String, JSONObject> prepareCustomEventPayload(String eventName, HashMap<String, Object> eventMap) {
        try {
            if (eventName == null || eventName.trim().isEmpty() || eventMap == null) {
                return new Pair<>(eventName, new JSONObject());
            }

            Object cenValue = eventMap.remove("cen");
            if (cenValue != null) {
                eventName = cenValue.toString();
            }

            eventMap.remove("name");

        } catch (Exception e) {
            Logger.e(TAG, "Error in prepareCustomEventPayload: " + e.getLocalizedMessage());
        }

        // Built after the try, so when an exception has been logged the map is converted in
        // whatever state it reached.
        return new Pair<>(eventName, new JSONObject(eventMap));
    }

    /**
     * Function to get data payload from user payload
     *
     * @return user payload
     */
    @NonNull
    @Override
    public Map<String, Object> getDataPayload() {
        // Each field is added only if it carries information: strings must be non-null and
        // non-empty, numbers above 0 (st from 0 up), maps non-empty, and lv and ft must read
        // "true" or "false", which is then sent as a Boolean.
        Map<String, Object> dataPayload = new HashMap<>();

        if (isValidString(eventName)) {
            dataPayload.put("name", eventName);
        }
        if (this.iid > 0) {
            dataPayload.put("iid", this.iid);
        }
        if (isValidString(this.clid)) {
            dataPayload.put("clid", this.clid);
        }
        if (this.sid > 0) {
            dataPayload.put("sid", this.sid);
        }
        if (this.st >= 0) {
            dataPayload.put("st", this.st);
        }
        if (this.sst > 0) {
            dataPayload.put("sst", this.sst);
        }
        if (isValidString(this.pn)) {
            dataPayload.put("pn", this.pn);
        }
        if (isValidString(this.vid)) {
            dataPayload.put("vid", this.vid);
        }
        if (isValidString(this.an)) {
            dataPayload.put("an", this.an);
        }
        if (isValidBoolean(this.lv))  {
            dataPayload.put("lv", Boolean.parseBoolean(this.lv));
        }
        if (isValidString(this.url)) {
            dataPayload.put("url", this.url);
        }
        if (this.cl > 0) {
            dataPayload.put("cl", this.cl);
        }
        if (this.tags != null && !this.tags.isEmpty()) {
            dataPayload.put("tags", this.tags);
        }
        if (isValidString(this.fw)) {
            dataPayload.put("fw", this.fw);
        }
        if (isValidString(this.fwv)) {
            dataPayload.put("fwv", this.fwv);
        }
        if (isValidString(this.mn)) {
            dataPayload.put("mn", this.mn);
        }
        if (isValidString(this.mv)) {
            dataPayload.put("mv", this.mv);
        }
        if (this.br > 0) {
            dataPayload.put("br", this.br);
        }
        if (this.avgbr > 0) {
            dataPayload.put("avgbr", this.avgbr);
        }
        if (isValidString(this.err)) {
            dataPayload.put("err", this.err);
        }
        if (isValidBoolean(this.ft)) {
            dataPayload.put("ft", Boolean.parseBoolean(this.ft));
        }
        if (this.newStateChange != null  && !this.newStateChange.isEmpty()) {
            dataPayload.put("newsc", this.newStateChange);
        }
        if (this.oldStateChange != null && !this.oldStateChange.isEmpty()) {
            dataPayload.put("oldsc", this.oldStateChange);
        }
        if (isValidString(this.cen)) {
            dataPayload.put("cen", this.cen);
        }
        if (this.ced != null && !this.ced.isEmpty()) {
            dataPayload.put("ced", this.ced);
        }

        return dataPayload;
    }

    @NonNull
    @Override
    public String getSchema() {
        return "cv/ve/1-0-6";
    }

    private static boolean isValidString(String value) {
        return value != null && !value.isEmpty();
    }

    private static boolean isValidBoolean(String value) {
        // Accepts "true" or "false" in any letter case, e.g. "False" passes and parses to false,
        // while "1" or "yes" fails.
        return value != null && !value.isEmpty() &&
                (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
    }
}
