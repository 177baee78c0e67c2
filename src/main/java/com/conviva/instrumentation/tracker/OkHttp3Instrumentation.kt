/*
 * Instruments OkHttp clients so that each call passes through an interceptor that may add a
 * traceparent header, times the call and turns the request and response into a network event.
 * instrumentOkHttpClient attaches the interceptor. ConvivaNetworkInterceptor.intercept then
 * proceeds with the chain and hands the response, or the failure message, to
 * parseRequestResponseAndBroadcast. That method filters the URL through NetworkRequestConfig and
 * gathers the method, headers and small text or JSON bodies on the calling thread. It then builds
 * and sends the event on a single-thread executor.
 */
package com.conviva.instrumentation.tracker

import android.net.TrafficStats
import com.conviva.apptracker.ConvivaAppAnalytics
import com.conviva.apptracker.internal.emitter.Executor
import com.conviva.apptracker.internal.tracker.Logger
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONObject

class OkHttp3Instrumentation {
    companion object {
        /**
         * Read on every access to convivaNetworkInterceptor, so changing it affects only clients
         * instrumented afterwards.
         */
        @JvmStatic
        var useMultipleInterceptors = false
        const val stopCollectingExtraInformation = true
        val TAG = OkHttp3Instrumentation::class.java.simpleName
        /**
         * Created on first use by lazy, which is synchronized by default, so every client
         * instrumented while useMultipleInterceptors is false shares this one instance.
         */
        private val convivaCommonInterceptor by lazy { ConvivaNetworkInterceptor() }
        private val convivaNetworkInterceptor: ConvivaNetworkInterceptor
            get() {
                //a new interceptor per client if useMultipleInterceptors is set, otherwise the shared one
                return if (useMultipleInterceptors) {
                    // The class does not override equals, so a fresh instance never matches one
                    // already on a client, and instrumentOkHttpClient's duplicate check cannot
                    // find it.
                    ConvivaNetworkInterceptor()
                } else {
                    convivaCommonInterceptor
                }
            }

        /**
         * Adds a header only when the request has none, or an empty one, and the config allows it
         * for the query-less URL. In every other case, including a null generated value or any
         * exception, the original request is returned unchanged.
         */
        private fun interceptTPHeaders(originalRequest: Request, urlWithoutQuery: String): Request {
            try {
                val existingHeader = originalRequest.header("traceparent")
                if (existingHeader.isNullOrEmpty() && NetworkRequestConfig.isAllowedToAddTraceparentHeader(urlWithoutQuery)) {
                    val tpHeader = Utils.generateTraceparent(0, 0)
                    Logger.d(TAG, "okhttp: tp header : $tpHeader for url=$urlWithoutQuery")
                    if (tpHeader != null) {

                        // OkHttp requests are immutable, so a new request is built. header()
                        // replaces rather than appends, so an existing empty traceparent is
                        // overwritten instead of duplicated.
                        return originalRequest.newBuilder()
                            .header("traceparent", tpHeader)
                            .build()
                    }
                } else {
                    Logger.d(
                        TAG,
                        "okhttp: not allowed to add trace parent header : $urlWithoutQuery"
                    )
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in interceptTPHeaders :: ${e.localizedMessage}")
            }

            return originalRequest
        }

        // Returns a copy of the client with the Conviva interceptor added, unless it is already present
        @JvmStatic
        fun instrumentOkHttpClient(client: OkHttpClient): OkHttpClient {
            try {
                // newBuilder starts from the client's current interceptor list, so the check below
                // sees interceptors added earlier, and the passed client itself is not modified.
                val networkClientBuilder = client.newBuilder()
                val interceptorToCheck = convivaNetworkInterceptor
                if (!networkClientBuilder.interceptors().contains(interceptorToCheck)) {
                    networkClientBuilder.interceptors().add(interceptorToCheck)
                } else {
                    // Already instrumented with this exact instance, so the same client object is
                    // returned rather than a rebuilt copy.
                    return client
                }

                return networkClientBuilder.build()
            } catch (e: Exception) {
                // Any failure while building falls through to returning the uninstrumented client,
                // so callers get a client back in every case.
                Logger.e(TAG, "Exception in instrumentOkHttpClient :: ${e.localizedMessage}")
            }
            return client
        }


        /**
         * Called once per tracked call. response is null and errorMessage is set when proceeding
         * threw. Each stage has its own try-catch, so a failure reading headers or bodies only
         * leaves that field unset, and exceptions are logged here rather than rethrown into the
         * network call.
         */
        @JvmStatic
        fun parseRequestResponseAndBroadcast(
            urlWithoutQuery: String,
            urlWithQuery: String,
            request: Request,
            response: Response?,
            timer: Timer,
            errorMessage: String?
        ) {
            try {
                // Check configuration allowance
                val isUrlAllowedMatchingConditionsPair = NetworkRequestConfig.isAllowedToTrack(
                    urlWithoutQuery,
                    constant = "targetUrl"
                )
                // first says whether the URL may be tracked at all. second carries any collect or
                // block conditions, which are checked next against only the three fields set
                // below.
                if (!isUrlAllowedMatchingConditionsPair.first) {
                    return
                }
                val matchingConditions: JSONObject? = isUrlAllowedMatchingConditionsPair.second
                // Initialize current event data with auto-collected properties
                val currentEventData = ConcurrentHashMap<String, Any>().apply {
                    // ConcurrentHashMap rejects null values, so only non-null values go in. A call
                    // that threw, for example, records responseStatusCode 0 via
                    // getSafeResponseCode.
                    put("targetUrl", urlWithQuery) // Default URL from the request
                    put("duration", timer.getDurationInMillis()) // Calculate duration
                    put("responseStatusCode", getSafeResponseCode(response))
                }

                // Check against collect or block conditions if configured
                val conditionsMet = Utils.isMatchingConditions(currentEventData, matchingConditions)
                // Collect conditions act as an allow list: an event they do not match is dropped
                // here. Block conditions below work the other way and drop an event they do match.
                // With no conditions, both checks are skipped.
                if (matchingConditions is Utils.CollectConditions && !conditionsMet) {
                    Logger.d(
                        TAG,
                        "Post collectConditions, Blocked : ${currentEventData["targetUrl"]}"
                    )
                    return
                }
                if (matchingConditions is Utils.BlockConditions && conditionsMet) {
                    Logger.d(TAG, "Post blockConditions, Blocked : ${currentEventData["targetUrl"]}")
                    return
                }

                // Filled by the independent blocks below. Whatever stays null or empty is left out
                // of the event.
                var requestMethod: String? = null
                var requestBody: String? = null
                var requestBodySize = 0L
                var requestBodyContentType: String? = null
                var responseBodyContentType: String? = null
                var responseBodySize = 0L
                var responseBody: String? = null
                val requestHeaders = HashMap<String, String>()
                val responseHeaders = HashMap<String, String>()
                var statusText: String? = null


                // Wrap response operations in try-catch to handle unreadable response body

                try {
                    statusText = errorMessage
                    if (response != null) {
                        val responseBodyValue = response.body
                        if (responseBodyValue != null) {
                            // Only size and content type are read here; the body is not consumed
                            responseBodySize = responseBodyValue.contentLength()
                            responseBodyContentType = responseBodyValue.contentType()?.toString()
                        }
                    }

                } catch (e: Exception) {
                    Logger.e(
                        TAG,
                        "Exception in parseRequestResponseAndBroadcast response :: ${e.localizedMessage}"
                    )
                }
                try {
                    requestMethod = request.method
                    val requestBodyValue = request.body
                    if (requestBodyValue != null) {
                        // Get content length BEFORE calling writeTo() which consumes the body
                        requestBodySize = requestBodyValue.contentLength()
                        requestBodyContentType = requestBodyValue.contentType()?.toString()
                    }

                    //handle null requestBodyContentType
                    requestBodyContentType?.let { reqContType ->
                        if (NetworkRequestConfig.RQBCollectionEnabled.get() && (reqContType.contains(
                                "json"
                            ) || reqContType.contains("text/plain")) && (1 <= requestBodySize && requestBodySize <= NetworkRequestConfig.getMaxRequestResponseBodySize())
                        ) {
                            // Reached only when request body collection is on, the content type
                            // contains json or text/plain, and the declared length is between 1
                            // and the configured maximum. A body of unknown length (-1) is
                            // therefore never read.
                            val requestCopy =
                                request.newBuilder().build() // Copy to read safely
                            requestCopy.body?.let { copyBody ->
                                val requestBuffer = Buffer()
                                // writeTo serialises the body into an in-memory Buffer, and
                                // readUtf8 then decodes all of it as UTF-8 text on the caller's
                                // thread.
                                copyBody.writeTo(requestBuffer)
                                requestBody = requestBuffer.readUtf8()
                            }
                        }
                    }

                } catch (e: Exception) {
                    Logger.e(
                        TAG,
                        "Exception in parseRequestResponseAndBroadcast response body :: ${e.localizedMessage}"
                    )
                }

                // Collect response headers with lowercased names
                response?.let { resp ->
                    try {
                        // Names are lowercased with the default locale. A name that appears more
                        // than once keeps only its last value in the map.
                        for (i in 0 until resp.headers.size) {
                            resp.headers.name(i).lowercase(Locale.getDefault()).also {
                                responseHeaders[it] = resp.headers.value(i)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.e(
                            TAG,
                            "Exception in parseRequestResponseAndBroadcast responseHeaders :: ${e.localizedMessage}"
                        )
                    }


                    responseBodyContentType?.let { respContType ->
                        if (NetworkRequestConfig.RSBCollectionEnabled.get() && (respContType.contains(
                                "json"
                            ) || respContType.contains("text/plain"))
                        ) {

                            // Worked case with a configured maximum of, say, 10000 bytes: a
                            // declared length of 500 reads the whole body here, -1 takes the
                            // branch below, and 20000 matches neither branch, so no body is
                            // collected.
                            if (1 <= responseBodySize && responseBodySize <= NetworkRequestConfig.getMaxRequestResponseBodySize()) {
                                // ------ Known content-length: read the whole body -----
                                try {
                                    // peekBody copies bytes from the buffered source without
                                    // consuming the response, so the caller can still read the
                                    // full body later. The length check above bounds what
                                    // Long.MAX_VALUE allows.
                                    responseBody = resp.peekBody(Long.MAX_VALUE).string()
                                    Logger.d(
                                        TAG,
                                        "parseRequestResponseAndBroadcast response body known size = $responseBodySize"
                                    )
                                } catch (e: Exception) {
                                    Logger.e(
                                        TAG,
                                        "Exception in parseRequestResponseAndBroadcast response body known :: ${e.localizedMessage}"
                                    )
                                }
                            } else if (responseBodySize <= 0) {
                                val maxReadBytes =
                                    NetworkRequestConfig.getMaxRequestResponseBodySize().toLong()
                                // ------ Unknown content-length: peek/limit -----
                                try {
                                    Logger.d(
                                        TAG,
                                        "parseRequestResponseAndBroadcast response body unknown size = $maxReadBytes"
                                    )
                                    val limitedBody: ResponseBody = resp.peekBody(maxReadBytes)
                                    // peekBody(maxReadBytes) returns at most maxReadBytes bytes. A
                                    // shorter result means the source ended first, so it is the
                                    // whole body. A result exactly at the limit is treated as
                                    // possibly truncated and dropped, even if the body was exactly
                                    // that long.
                                    val isEntireBodyReturned = // Determine if we got the whole body or truncated:
                                        limitedBody.contentLength() < maxReadBytes
                                    if (isEntireBodyReturned) {
                                        // peekBody(maxReadBytes) < maxReadBytes => this is the entire body
                                        responseBody = limitedBody.string()
                                    }
                                } catch (e: Exception) {
                                    Logger.e(
                                        TAG,
                                        "Exception in parseRequestResponseAndBroadcast response body unknown :: ${e.localizedMessage}"
                                    )
                                }
                            }
                        }

                    }
                }


                try {
                    // Headers of the request as sent from this interceptor are gathered first.
                    // Headers from response.request, which can carry ones added further down the
                    // chain, then overwrite entries with the same lowercased name.
                    for (i in 0 until request.headers.size) {
                        request.headers.name(i).lowercase(Locale.getDefault()).also {
                            requestHeaders.put(it, request.headers.value(i))
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "Exception in requestHeaders :: ${e.localizedMessage}")
                }

                try {
                    // Only runs when there is a response. Keys are lowercased with the default
                    // locale to match the loop above.
                    response?.request?.headers?.forEach { (key, value) ->
                        requestHeaders.put(key.lowercase(Locale.getDefault()), value)
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "Exception in requestHeaders response :: ${e.localizedMessage}")
                }

                // Build and broadcast the event on a background thread
                Executor.executeSingleThreadExecutor("parseRequestResponseAndBroadcast") {
                    // Runs on the single-thread executor after intercept has already returned. It
                    // only reads the locals captured above, which are not written again on the
                    // caller's thread.
                    try {
                        val queryParams =
                            Utils.extractQueryParameters(urlWithQuery, urlWithoutQuery)

                        // Populate the request-related metadata
                        if (queryParams.isNotEmpty())
                            // Added only when the URL had query parameters. targetUrl keeps the
                            // full URL, and rqq holds the parsed parameters separately.
                            currentEventData["rqq"] = queryParams

                        requestMethod?.let { currentEventData["method"] = it }

                        // Add body to currentEventData
                        requestBody?.let {
                            currentEventData["rqb"] = it
                        }

                        // Empty header maps are omitted rather than sent as empty objects.
                        if (requestHeaders.isNotEmpty())
                            currentEventData["rqh"] = requestHeaders

                        // Populate the response-related metadata
                        responseBody?.let {
                            currentEventData["rsb"] = it
                        }

                        if (responseHeaders.isNotEmpty())
                            currentEventData["rsh"] = responseHeaders

                        // Collect additional attributes if defined in configuration
                        val finalEventData =
                            Utils.collectAttributes(currentEventData, NetworkRequestConfig.getCollectAttr())

                        // Notify through a broadcaster
                        EventBroadcaster.sendBroadCast("com.conviva.network.NETWORK_EVENT", finalEventData)
                    } catch (e: Exception) {
                        Logger.e(
                            TAG,
                            "Exception in sendBroadCast in executor :: ${e.localizedMessage}"
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in sendBroadCast :: ${e.localizedMessage}")
            }
        }

        /**
         * Returns 0 when there is no response, so a call that failed before any response still
         * gives the condition checks a numeric status code.
         */
        private fun getSafeResponseCode(response: Response?): Int {
            return try {
                response?.code ?: 0
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in getSafeResponseCode :: ${e.localizedMessage}")
                0
            }
        }

    }

    /**
     * Holds no fields, so all per-call data lives in locals of intercept, and one instance can be
     * attached to many clients.
     */
    class ConvivaNetworkInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // With tracking disabled, the call still gets the traffic-stats tag, but no
            // traceparent header, timing or event.
            if (!ConvivaAppAnalytics.isTrackingEnabled()) {
                return stopTrackingAndProceed(chain, chain.request())
            }
            val originalRequest = chain.request()
            val urlWithQuery = originalRequest.url.toString()
            // The query-less URL drives the allow checks and header decisions, while the full URL
            // is reported as targetUrl.
            val urlWithoutQuery = Utils.stripQueryParams(urlWithQuery)
            var request = originalRequest
            try {
                // Add trace-parent ID
                request = interceptTPHeaders(request, urlWithoutQuery)
            } catch (e: Exception) {
                Logger.e(
                    TAG,
                    "Exception in intercept interceptTPHeaders :: ${e.localizedMessage}"
                )
            }
            // Started after the header step, so duration covers chain.proceed, meaning the rest of
            // the chain and the network, but not the header work.
            val timer = Timer()  // Start timer for request duration
            return try {
                // TrafficStats tags are per thread. The finally block clears the tag so later
                // traffic on the same pooled thread is not attributed to it.
                TrafficStats.setThreadStatsTag(Constants.TRAFFIC_STATS_TAG) //tag traffic from this thread
                val response = chain.proceed(request)// Proceed with the request
                timer.end()  // End timer after request completes

                // Broadcast parsed data
                parseRequestResponseAndBroadcast(
                    urlWithoutQuery,
                    urlWithQuery,
                    request,
                    response,
                    timer,
                    null
                )
                // This is the response from chain.proceed. The parsing above only peeked its body,
                // so the caller can still consume it.
                response
            } catch (e: Exception) {
                // On failure the event is still broadcast with no response, status 0 and the
                // exception message. The same exception is then rethrown so the caller sees the
                // failure.
                timer.end()
                // Broadcast parsed data
                parseRequestResponseAndBroadcast(
                    urlWithoutQuery,
                    urlWithQuery,
                    request,
                    null,
                    timer,
                    e.message
                )
                Logger.e(
                    TAG,
                    "Exception in intercept parseRequestResponseAndBroadcast :: ${e.localizedMessage}"
                )
                throw e
            } finally {
                TrafficStats.clearThreadStatsTag()
            }
        }

        /**
         * Executes the request without adding any network tracking headers.
         * this is to pause tracking
         */
        private fun stopTrackingAndProceed(
            chain: Interceptor.Chain,
            request: Request
        ): Response {
            return try {
                TrafficStats.setThreadStatsTag(Constants.TRAFFIC_STATS_TAG) //tag traffic from this thread
                chain.proceed(request)//Proceed with the request
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in intercept proceed :: ${e.localizedMessage}")
                // Rethrown after logging so the failure still reaches the caller, just as in
                // intercept.
                throw e
            } finally {
                TrafficStats.clearThreadStatsTag()
            }
        }
    }
}
