/*
 * Forwards an activity's new intent to EventBroadcaster as a deep link event.
 */
package com.conviva.instrumentation.tracker

import android.content.Intent
import com.conviva.apptracker.ConvivaAppAnalytics
import com.conviva.apptracker.internal.tracker.Logger
import kotlin.jvm.JvmStatic

class FragmentInstrumentation {
    companion object {
        @JvmStatic
        fun onNewIntent(fragmentActivity: Any?, intent: Intent?) {
            try {
                if (ConvivaAppAnalytics.isTrackingEnabled()) {
                    if (fragmentActivity != null) {
                        val map = HashMap<String, Any?>()
                        map[EventBroadcaster.DEEPLINK_EVENT] = intent
                        EventBroadcaster.sendBroadCast(EventBroadcaster.DEEPLINK_EVENT, map)
                    }
                }
            } catch (e: Exception) {
                Logger.e("FragmentInstrumentation", "Exception in onNewIntent :: " + e.localizedMessage)
            }
        }
    }
}
