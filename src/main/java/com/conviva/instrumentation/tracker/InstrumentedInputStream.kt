/*
 * Wraps the input stream of a URLConnection so the caller reads through it while bytes are
 * counted, a copy of a JSON or plain-text response body may be kept, and request and response
 * metadata is gathered into the extras map. The constructor opens the stream and fills extras
 * through updateData. Each stream method runs inside wrapWithTryCatch with sendEvent as its
 * handler, and close reports after closing. sendEvent returns at once unless the shared
 * shouldReport flag is set and clears it when done, while the final map assembly and dispatch run
 * on a single-thread executor.
 */
package com.conviva.instrumentation.tracker

import com.conviva.apptracker.internal.emitter.Executor
import com.conviva.apptracker.internal.tracker.Logger
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * extras is filled in place and passed to sendNetworkEvent, so the caller's map ends up holding
 * every collected key; shouldReport may be shared, and once cleared it stops further reports.
 */
class InstrumentedInputStream(
    val urlConn: URLConnection,
    val urlWithQuery: String,
    val headers: Map<String, List<String>>,
    val timer: Timer,
    val extras: HashMap<String, Any>,
    val shouldReport: AtomicBoolean,
    val matchingConditions: JSONObject?
) : InputStream() {
    /**
     * Every use goes through ?., so a null stream reads as end of stream (-1), skips 0 and reports
     * 0 available.
     */
    var stream: InputStream? = null
    /**
     * Counts bytes handed to the caller, including skipped ones; it also gates body capture, which
     * needs a value above 0 and below the configured maximum.
     */
    var bytesRead: Long = 0
    /**
     * Set to null by cleanupResponseBody once capture is refused or the event is sent, after which
     * every write is a no-op.
     */
    var responseBody:  ByteArrayOutputStream?  = ByteArrayOutputStream(0)
    var responseContentType: String? = null
    val stopCollectingExtraInformation = true

    init {
        try {
            // If opening fails, the error stream is kept, the event is reported at once and the
            // original exception is rethrown, so construction fails as the caller expects.
            stream = urlConn.getInputStream()
        } catch (exception: Exception) {
            stream = (urlConn as HttpURLConnection).errorStream
            sendEvent(matchingConditions)
            throw exception
        }
        // Runs only after a successful open; the failure path still gets header data because
        // sendEvent calls updateData itself.
        updateData()
    }

    @Throws(IOException::class)
    override fun read(): Int {
        return wrapWithTryCatch(matchingConditions, ::sendEvent) {
            val value: Int = stream?.read() ?: -1
            try {
                // bytesRead is raised before responseBodyWrite, so the very first byte already
                // passes the bytesRead > 0 check.
                if (value != -1) {
                    bytesRead++
                }
            } catch (e: Exception) {
            }
            if (value != -1) responseBodyWrite(value)
           return@wrapWithTryCatch value
        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray?): Int {
        return wrapWithTryCatch(matchingConditions, ::sendEvent) {
            var value: Int = stream?.read(b) ?: -1
            try {
                if (value != -1) {
                    bytesRead += value
                }
            } catch (e: Exception) {
            }
            // Copies from index 0 for the count just returned, matching where read(b) fills the
            // array.
            b?.let {bytes -> responseBodyWrite(bytes, 0, value) }
            return@wrapWithTryCatch value

        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        return wrapWithTryCatch(matchingConditions, ::sendEvent) {
            var value: Int = stream?.read(b, off, len) ?: -1
            try {
                if (value != -1) {
                    bytesRead += value
                }
            } catch (e: Exception) {
            }
            // Copies from off, the same slice that read(b, off, len) filled.
            b?.let {bytes -> responseBodyWrite(bytes, off, value) }
            return@wrapWithTryCatch value

        }
    }

    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        return wrapWithTryCatch(matchingConditions, ::sendEvent) {
            // Skipped bytes raise bytesRead but are never written to the body copy.
            var value: Long = stream?.skip(n) ?: 0
            try {
                if (value > 0) {
                    bytesRead += value
                }
            } catch (e: Exception) {
            }
            return@wrapWithTryCatch value
        }
    }

    @Throws(IOException::class)
    override fun available(): Int {
        return wrapWithTryCatch(matchingConditions, ::sendEvent) {
            return@wrapWithTryCatch stream?.available() ?: 0
        }
    }

    @Throws(IOException::class)
    override fun reset() {
        wrapWithTryCatch(matchingConditions, ::sendEvent) {
            stream?.reset()
            // The stream will replay bytes from the mark, so the captured copy is cleared to avoid
            // recording them twice.
            responseBody?.reset()
            return@wrapWithTryCatch
        }
    }

    @Throws(IOException::class)
    override fun close() {
      wrapWithTryCatch(matchingConditions, ::sendEvent){
          stream?.close()
          return@wrapWithTryCatch
      }
        // Reports once the wrapped stream is closed; a second close finds shouldReport cleared and
        // sends nothing.
        sendEvent(matchingConditions)
    }

    /**
     * Passed straight through without wrapTryCatch handling or body bookkeeping.
     */
    override fun mark(readlimit: Int) {
        stream?.mark(readlimit)
    }

    override fun markSupported(): Boolean {
        return stream?.markSupported() ?: false
    }

    /**
     * Safe to call repeatedly: targetUrl is written only if absent, while method and header maps
     * are overwritten with current values.
     */
    fun updateData() {
        try {
            if (urlConn is HttpURLConnection) {
                if (!extras.containsKey("targetUrl")) {
                    extras["targetUrl"] = urlWithQuery
                }
                if(urlConn.requestMethod != null) {
                    extras["method"] = urlConn.requestMethod
                }
                if(!stopCollectingExtraInformation) {
                    if (!extras.containsKey("requestSize")) {
                        extras["requestSize"] = 0
                    }
                    if (urlConn.contentType != null) {
                        extras["contentType"] = urlConn.contentType
                    }
                    extras["requestTimestamp"] = timer.startTimeMillis
                }

                try{
                    // create response header bundle
                    val respHeadersBundle: HashMap<String, String> = HashMap()
                    // Null keys, such as the status-line entry HttpURLConnection returns, are
                    // skipped by the ?.let below.
                    val headerFields = urlConn.headerFields
                    headerFields?.entries?.map { (key, value) ->
                        key?.lowercase(Locale.getDefault())?.let {
                            val valueString =value.toString()
                            // Each value is a list whose toString is bracketed, so trimming one
                            // character from each end gives a comma list, e.g. [application/json,
                            // x] becomes application/json, x.
                            respHeadersBundle[it] = valueString.substring(1, valueString.length - 1)
                            // Keys are lowercased first, so a header sent as Content-Type still
                            // sets responseContentType.
                            if(it == "content-type") {
                                responseContentType = respHeadersBundle[it]
                            }
                        }
                    }
                    if(respHeadersBundle.isNotEmpty()) {
                        extras["rsh"] = respHeadersBundle
                    }

                }
                catch (e: Exception){
                    Logger.e(UrlConnectionInstrumentation.TAG, "Exception in updateData respHeadersBundle :: ${e.localizedMessage}")
                }
            }
            // Request headers come from the constructor's map and are gathered for any connection
            // type, not only HTTP.
            try{
                // create request header bundle
                val reqHeadersBundle:HashMap<String, String> = HashMap()
                headers.entries.map { (key, value) ->
                    key.lowercase(Locale.getDefault()).let {
                        val valueString =value.toString()
                        reqHeadersBundle[it] = valueString.substring(1, valueString.length - 1)
                    }
                }
                if(reqHeadersBundle.isNotEmpty()) {
                    extras["rqh"] = reqHeadersBundle
                }
            }
            catch (e: Exception){
                Logger.e(UrlConnectionInstrumentation.TAG, "Exception in updateData reqHeadersBundle :: ${e.localizedMessage}")
            }

        } catch (e: Exception) {
            Logger.e(UrlConnectionInstrumentation.TAG, "Exception in updateData :: ${e.localizedMessage}")
        }
    }

    fun sendEvent(matchingConditions: Any? = null, e: Exception? = null) {
        if (!shouldReport.get()) return
        try {
            // The timer is ended before durationInMillis is read on the executor.
            timer.end()

            // Refreshes metadata so headers available by report time are included.
            updateData()
            var method: String? = null
            var targetUrl: String? = null
            var responseMessage: String? = e?.message
            var responseCode: Int = 0

            if (urlConn is HttpURLConnection) {
                targetUrl = urlWithQuery
                // Falls back to 0 when the status code cannot be read.
                responseCode = try {
                    urlConn.responseCode
                } catch (e: Exception) {
                    0
                }
                if(!stopCollectingExtraInformation) responseMessage = try {
                    urlConn.responseMessage
                } catch (e: Exception) {
                    e.message
                }
                method = urlConn.requestMethod
            }

            // extras and responseBody are touched later on the executor thread, after this method
            // has already cleared shouldReport.
            Executor.executeSingleThreadExecutor("sendEvent") {
                if (!extras.containsKey("targetUrl") && targetUrl != null) {
                    extras["targetUrl"] = targetUrl
                }
                if (method != null && !extras.containsKey("method")) {
                    extras["method"] = method!!
                }
                extras["responseStatusCode"] = responseCode
                extras["duration"] = timer.durationInMillis

                if(!stopCollectingExtraInformation) {

                    if (responseMessage != null) {
                        extras["responseStatusText"] = responseMessage
                    }
                    extras["responseTimestamp"] = timer.endTimeMillis

                    if (!extras.containsKey("requestSize")) {
                        extras["requestSize"] = 0
                    }
                    if (!extras.containsKey("responseSize")) {
                        extras["responseSize"] = Math.max(bytesRead, 0)
                    }
                }
                // Only a non-empty buffer is decoded as UTF-8 into rsb, and the buffer is released
                // in finally whether decoding works or not.
                try {
                    responseBody?.let{
                        if(it.size() > 0) {
                            extras["rsb"] = String(it.toByteArray(), charset = Charsets.UTF_8)
                        }
                    }
                } catch (e: Exception) {
                    e.localizedMessage?.let {
                        Logger.e(UrlConnectionInstrumentation.TAG, it)
                    }
                } finally {
                    cleanupResponseBody()
                }
                UrlConnectionInstrumentation.sendNetworkEvent(extras, "instream", matchingConditions)
            }
        } catch (e: Exception) {
            // Releases the body buffer even when assembly fails before the executor task is
            // queued.
            cleanupResponseBody()
            e.localizedMessage?.let {
                Logger.e(UrlConnectionInstrumentation.TAG, it)
            }
        }
        // Cleared even after a caught exception, so a failed report is not retried.
        shouldReport.set(false);
    }

    private fun cleanupResponseBody() {
        try {
            if (responseBody != null) {
                    responseBody?.close()
                responseBody = null
            }
        } catch (e: Exception) {
            return
        }
    }

    /**
     * Capture needs collection enabled, an HTTP connection, a content type containing json or
     * text/plain, and a byte count from 1 up to but not including the maximum. With a maximum of
     * 1000, the read that brings bytesRead to 1000 fails the check and the whole buffer is dropped
     * instead of truncated.
     */
    private fun isResponseBodyWriteAllowed(): Boolean {
        try {
            if (NetworkRequestConfig.RSBCollectionEnabled.get()) {
                if (urlConn is HttpURLConnection) {
                   return responseContentType != null &&
                           (responseContentType!!.contains("json")
                                   || responseContentType!!.contains("text/plain"))
                           && bytesRead > 0 && bytesRead < NetworkRequestConfig.getMaxRequestResponseBodySize()
                }
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Once refused, the buffer is nulled, so capture never resumes for this stream even if later
     * checks would pass.
     */
    private fun responseBodyWrite(b: ByteArray, off: Int, len: Int) {
        if(isResponseBodyWriteAllowed()) {
            try {
               responseBody?.write(b, off, len);
            } catch (e: Exception) {
                return
            }
        } else {
            cleanupResponseBody()
        }
    }

    private fun responseBodyWrite(b: Int){
        if(isResponseBodyWriteAllowed()) {
            try {
             responseBody?.write(b);
            } catch (e: Exception) {
                return
            }
        } else {
            cleanupResponseBody()
        }
    }


}
