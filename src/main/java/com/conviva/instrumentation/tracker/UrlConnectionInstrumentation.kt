/*
 * Instruments URLConnection use so that network requests are reported as analytics events and can
 * carry a traceparent header. instrument runs openConnection inside wrapWithTryCatch, which
 * reports the URL through sendEvent and rethrows if the block throws. openConnection returns the
 * connection untouched when tracking is disabled; otherwise it first injects traceparent, then
 * wraps HTTP and HTTPS connections in instrumented types, but only for URLs that the network
 * config allows. sendNetworkEvent is the shared reporting path: it queues work on a single-thread
 * executor that adds query parameters, applies collect or block conditions and broadcasts the
 * filtered attributes.
 */
package com.conviva.instrumentation.tracker

import com.conviva.apptracker.ConvivaAppAnalytics
import com.conviva.apptracker.internal.emitter.Executor
import com.conviva.apptracker.internal.tracker.Logger
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

class UrlConnectionInstrumentation {

    companion object {
        private const val stopCollectingExtraInformation = true
        /**
         * End-of-stream value returned by InputStream.read.
         */
        const val EOF: Int = -1
        val TAG: String = UrlConnectionInstrumentation::class.java.simpleName

        @JvmStatic
        fun instrument(conn: URLConnection): URLConnection {
            // wrapWithTryCatch casts this reference to (Any?, Exception) -> Unit, so sendEvent
            // must keep a compatible two-parameter signature.
            return wrapWithTryCatch(conn.url, this::sendEvent) {
                openConnection(conn)
            }
        }

        @JvmStatic
        fun openConnection(conn: URLConnection): URLConnection {
            // Any exception while instrumenting yields the original connection, so the app's
            // request still proceeds, just untracked.
            return try {
                if (!ConvivaAppAnalytics.isTrackingEnabled()) {
                    return conn
                }
                // The full URL is kept for reporting, while the query-free form is used for config
                // matching and logs.
                val urlWithQuery = conn.url.toString()
                val urlWithoutQuery = Utils.stripQueryParams(urlWithQuery)
                // Traceparent injection happens before the allow-list check, so a URL can get the
                // header even when it is not tracked.
                when (conn) {
                    is HttpsURLConnection -> {
                        validateAndGenerateTraceparent(conn, urlWithoutQuery)
                    }
                    is HttpURLConnection -> {
                        validateAndGenerateTraceparent(conn, urlWithoutQuery)
                    }
                    else -> {}
                }
                val isUrlAllowedMatchingConditionsPair = NetworkRequestConfig.isAllowedToTrack(
                    urlWithoutQuery,
                    "targetUrl"
                )
                if (!isUrlAllowedMatchingConditionsPair.first) {
                    return conn
                }
                // A non-JSONObject second value throws here and falls into the catch, which
                // returns the unwrapped connection.
                val matchingConditions = isUrlAllowedMatchingConditionsPair.second as JSONObject
                // The HTTPS branch must stay first because HttpsURLConnection extends
                // HttpURLConnection; reversed, HTTPS connections would get the plain wrapper and
                // callers could no longer cast the result to HttpsURLConnection.
                when (conn) {
                    is HttpsURLConnection -> {
                        InstrumentedHttpsURLConnection(
                            conn.url,
                            conn,
                            urlWithQuery,
                            matchingConditions
                        )
                    }
                    is HttpURLConnection -> {
                        InstrumentedHttpURLConnection(
                            conn.url,
                            conn,
                            urlWithQuery,
                            matchingConditions
                        )
                    }
                    else -> conn
                }
            } catch (e: Exception) {
                conn
            }
        }

        private fun validateAndGenerateTraceparent(
            conn: URLConnection,
            urlWithoutQueryParams: String
        ) {
            try {
                // getRequestProperties throws IllegalStateException once the connection is
                // connected; the catch below then leaves the request without a header.
                val headerField = conn.requestProperties.toMutableMap()
                // A traceparent that the caller already set is kept, and no second one is added.
                if (headerField["traceparent"] != null) {
                    Logger.d(
                        TAG,
                        "urlConnection validateAndGenerateTraceparent : already traceparent header is available : $urlWithoutQueryParams"
                    )
                    return
                }

                if (!NetworkRequestConfig.isAllowedToAddTraceparentHeader(
                        urlWithoutQueryParams
                    )
                ) {
                    Logger.d(
                        TAG,
                        "urlConnection validateAndGenerateTraceparent : not allowed to add traceparent header : $urlWithoutQueryParams"
                    )
                    return
                }
                val tpheader = Utils.generateTraceparent(0, 0)
                Logger.d(
                    TAG,
                    "urlConnection tpheader : $tpheader for url=$urlWithoutQueryParams"
                )
                // A null result leaves the request without a traceparent header.
                if (tpheader != null) {
                    conn.setRequestProperty("traceparent", tpheader)
                    headerField.put("traceparent", listOf(tpheader))
                }

            } catch (exception: Exception) {
                Logger.e(
                    TAG,
                    "Exception in validateAndGenerateTraceparent :: ${exception.localizedMessage}"
                )
            }
        }

        @JvmStatic
        fun openStream(url: URL): InputStream {
            // The instrumented stream reports the request, a failure too, which is then rethrown
            // unchanged to the caller.
            return instrument(url.openConnection()).getInputStream()
        }

        @JvmStatic
        fun getContent(url: URL): Any? {
            return instrument(url.openConnection()).getContent()
        }

        @JvmStatic
        fun getContent(url: URL, classes: Array<Class<Any>>?): Any? {
            return instrument(url.openConnection()).getContent(classes)
        }

        fun sendEvent(url: Any?, e: Exception?) {
            try {
                // The timer is ended right after it starts, so the reported duration covers no
                // request time; a status code of 0 marks that no response was received.
                val timer = Timer()
                val map: HashMap<String, Any> = HashMap()
                val statusCode = 0
                timer.end()
                if (!map.containsKey("targetUrl")) {
                    map.put("targetUrl", url.toString())
                }
                map.put("duration", timer.durationInMillis)
                if (!map.containsKey("responseStatusCode")) {
                    map.put("responseStatusCode", statusCode)
                }
                // An empty JSONObject is passed as the matching conditions.
                sendNetworkEvent(map, "sendEvent", JSONObject())
            } catch (e: Exception) {
                Logger.e(TAG, "sendEvent :: Exception : ${e.localizedMessage}")
            }

        }

        fun sendNetworkEvent(
            map: HashMap<String, Any>,
            subTag: String,
            matchingConditions: Any? = null
        ) {
            // The map is read and mutated later on the executor thread, so callers should not
            // change it after this call.
            Executor.executeSingleThreadExecutor("sendNetworkEvent") {
                val targetUrl = map["targetUrl"]?.toString() ?: ""
                // For a URL such as /a?x=1, the query is extracted by comparing the full URL with
                // its stripped form; a URL with no query adds no rqq entry.
                val rqq = Utils.extractQueryParameters(targetUrl, Utils.stripQueryParams(targetUrl))
                if (rqq.isNotEmpty()) {
                    map.put("rqq", rqq)
                }
                // Without conditions the match result is false.
                val isMatchingConditions = if (matchingConditions != null) {
                    Utils.isMatchingConditions(map, matchingConditions as? JSONObject)
                } else {
                    false
                }
                // Collect conditions keep only matching events, while block conditions drop
                // matching ones.
                if (matchingConditions is Utils.CollectConditions && !isMatchingConditions) {
                    Logger.d(
                        TAG,
                        "$subTag :: Post collectConditions check, Blocked : ${map["targetUrl"]}"
                    )
                    return@executeSingleThreadExecutor
                }
                if (matchingConditions is Utils.BlockConditions && isMatchingConditions) {
                    Logger.d(
                        TAG,
                        "$subTag :: Post blockConditions check, Blocked : ${map["targetUrl"]}"
                    )
                    return@executeSingleThreadExecutor
                }
                // Only the attributes named by the config's collect list are broadcast.
                EventBroadcaster.sendBroadCast(
                    "com.conviva.network.NETWORK_EVENT",
                    Utils.collectAttributes(map, NetworkRequestConfig.getCollectAttr())
                )
            }
        }
    }
}
