/*
 * Passes tracker events to a single registered callback. register replaces any earlier callback
 * and keeps the context only weakly, and unRegister drops both. sendBroadCast calls the callback
 * synchronously on the sending thread and does nothing when none is registered. All three share
 * one lock.
 */
package com.conviva.instrumentation.tracker

import android.content.Context
import com.conviva.apptracker.internal.tracker.Logger
import java.lang.ref.WeakReference

object EventBroadcaster {
    val TAG: String = EventBroadcaster::class.java.simpleName

    const val NETWORK_EVENT: String = "com.conviva.network.NETWORK_EVENT"
    const val CLICK_EVENT: String = "com.conviva.events.CLICK_EVENT"
    const val DEEPLINK_EVENT: String = "com.conviva.events.DEEPLINK_EVENT"

    private var contextWkRef: WeakReference<Context>? = null
    private val lock = Any()
    var callback: Callback? = null

    fun register(context: Context, mCallback: Callback) {
        try {
            synchronized(lock) {
                try {
                    // Java monitors are reentrant, so calling unRegister while already holding the
                    // lock does not deadlock.
                    unRegister()
                } catch (e: Exception) {
                    Logger.e(TAG, "Exception in register unRegister :: " + e.localizedMessage)
                }

                contextWkRef = WeakReference(context)
                callback = mCallback
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception in unRegister :: " + e.localizedMessage)
        }
    }


    fun unRegister() {
        try {
            synchronized(lock) {
                callback = null
                contextWkRef = null
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception in unRegister :: " + e.localizedMessage)
        }
    }


    fun sendBroadCast(intentAction: String, data: HashMap<String, Any?>) {
        try {
            synchronized(lock) {
                // onEvent runs while the lock is held, so register and unRegister on other threads
                // wait until it returns. Exceptions it throws are caught and logged below.
                callback?.let { callback ->
                    callback.onEvent(intentAction, data)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception in sendBroadCast :: " + e.localizedMessage)
        }
    }

    // Define your callback interface
    interface Callback {
        fun onEvent(intentAction: String, data: HashMap<String, Any?>)
    }
}
