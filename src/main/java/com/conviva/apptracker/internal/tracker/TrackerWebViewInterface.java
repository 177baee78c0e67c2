/*
 * Forwards calls from page scripts to the default tracker's trackCustomEvent. It checks the label
 * and fills in a default value before passing the call on, and it logs and swallows every failure,
 * so an exception never returns to the calling script.
 */
package com.conviva.apptracker.internal.tracker;

import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.ConvivaAppAnalytics;
import com.conviva.apptracker.controller.TrackerController;

/**
 * Lets the scripts of a web page track events on the default tracker. It is added to a WebView
 * under the name "ConvivaWebInterface", so a page calls
 * {@code window.ConvivaWebInterface.trackCustomEvent("label", JSON.stringify(value))}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackerWebViewInterface {

    private static final String TAG = TrackerWebViewInterface.class.getSimpleName();

    /**
     * Tracks a custom event on the default tracker. Dropped when there is no default tracker or
     * the label is empty.
     *
     * @param label     the event label
     * @param jsonValue the event value, a JSON string ("{}" when null or empty)
     */
    @JavascriptInterface
    public void trackCustomEvent(@Nullable String label, @Nullable String jsonValue) {
        // The catch covers the whole body, so an exception thrown by the tracker is logged here
        // and never reaches the script.
        try {
            // A label of only whitespace, such as "  ", counts as empty and the event is dropped.
            // Any other label is passed on untrimmed.
            if (label == null || label.trim().isEmpty()) {
                Logger.e(TAG, "trackCustomEvent :: the label is empty: event dropped");
                return;
            }
            // The tracker is looked up on every call, so the event goes to whichever tracker is
            // the default at that moment.
            TrackerController trackerController = ConvivaAppAnalytics.getTracker();
            if (trackerController == null) {
                Logger.d(TAG, "trackCustomEvent :: no default tracker: event dropped");
                return;
            }
            // Null, "" and "   " all become "{}". Any other text, even text that is not valid
            // JSON, is passed on as it stands.
            String value = jsonValue == null || jsonValue.trim().isEmpty() ? "{}" : jsonValue;
            trackerController.trackCustomEvent(label, value);
        } catch (Exception e) {
            Logger.e(TAG, "Exception in trackCustomEvent :: " + e.getLocalizedMessage());
        }
    }
}
