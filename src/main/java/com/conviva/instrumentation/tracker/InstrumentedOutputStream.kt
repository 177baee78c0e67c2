/*
 * Wraps a URLConnection's output stream so that every byte written is passed through, counted and,
 * when allowed, copied into an in-memory request body. On close the captured body is stored in
 * extras under "rqb". sendEvent fills extras with connection details and passes them to
 * UrlConnectionInstrumentation.sendNetworkEvent. The caller shares the shouldReport flag, the
 * timer and the extras map with this stream. Because sendEvent clears the flag, a report goes out
 * at most once.
 */
package com.conviva.instrumentation.tracker

import com.conviva.apptracker.internal.tracker.Logger

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal class InstrumentedOutputStream(
    val urlConn: URLConnection,
    val urlWithQuery: String,
    val extras: HashMap<String, Any?>,
    val timer: Timer,
    val shouldReport: AtomicBoolean,
    val matchingConditions: JSONObject?
): OutputStream() {
    /**
     * Assigned in init; if fetching it throws, the failure is reported and construction fails, so
     * no instance exists without this attempt.
     */
    var stream: OutputStream? = null
    var bytesWritten = 0L
    /**
     * Capture buffer for the request body. It becomes null as soon as any write is refused, and
     * every use goes through ?., so capture never restarts after that.
     */
    var requestBody: ByteArrayOutputStream? = ByteArrayOutputStream()
    val stopCollectingExtraInformation = true

    init {
        try {
            stream = urlConn.outputStream
        } catch (ex: Exception) {
            sendEvent(matchingConditions, ex)
            throw ex;
        }
    }

    /**
     * Runs only while shouldReport is set, and clears it afterwards even when building or sending
     * the event throws. Keys the caller already put into extras are kept, except
     * responseStatusCode, which is always overwritten and becomes 0 if reading it fails.
     */
    fun sendEvent(matchingConditions: Any? = null, ex: Exception) {
        if (shouldReport.get()) {
            try {
                timer.end()

                if (urlConn is HttpURLConnection) {
                    if (!this.extras.containsKey("targetUrl")) {
                        this.extras["targetUrl"] = urlWithQuery
                    }
                    try {
                        this.extras["responseStatusCode"] = urlConn.responseCode
                    } catch (e: Exception) {
                        this.extras["responseStatusCode"] = 0
                    }
                    if (!this.extras.containsKey("method")) {
                        this.extras["method"] = urlConn.requestMethod
                    }
                    if (!this.extras.containsKey("duration")) {
                        this.extras["duration"] = timer.getDurationInMillis()
                    }
                    if (!this.stopCollectingExtraInformation) {
                        try {
                            this.extras["responseStatusText"] = urlConn.responseMessage
                        } catch (e: Exception) {
                            this.extras["responseStatusText"] = ex.message
                        }
                        if (!this.extras.containsKey("requestSize")) {
                            this.extras["requestSize"] = maxOf(bytesWritten, 0L)
                        }
                        if (!this.extras.containsKey("responseSize")) {
                            this.extras["responseSize"] = 0
                        }
                    }

                    try {
                        val respHeadersBundle = HashMap<String, Any?>()
                        // Header values are lists; their string form is stripped of the surrounding brackets
                        urlConn.headerFields?.entries?.forEach{ entry ->
                            entry.key?.let{
                                // For example the value list [text/html, charset=utf-8] is stored
                                // as "text/html, charset=utf-8" under the lowercased header name.
                                key -> respHeadersBundle[key.lowercase(Locale.getDefault())] = entry.value.toString().let { headerVal -> headerVal.substring(1, headerVal.length - 1) }
                            }
                        }
                        if (respHeadersBundle.isNotEmpty()) {
                            this.extras["rsh"] = respHeadersBundle
                        }
                    } catch (e: Exception) {
                        e.localizedMessage?.let {
                            Logger.e(UrlConnectionInstrumentation.TAG, "Exception in retrieving headers: $it")
                        }
                    }
                }

                // The cast is unchecked for generics, so null values in extras reach
                // sendNetworkEvent unchanged.
                UrlConnectionInstrumentation.sendNetworkEvent(this.extras as HashMap<String, Any>, "outStream", matchingConditions)
            } catch (e: Exception) { }
            shouldReport.set(false)
        }
    }

    override fun write(b: Int) {
        stream?.write(b)
        // Counted before capture, so isRequestBodyWriteAllowed already sees this byte in
        // bytesWritten.
        bytesWritten += 1
        requestBodyWrite(b)
    }

    override fun write(b: ByteArray?) {
        stream?.write(b)
        try {
            bytesWritten += (b?.size ?: 0).toLong()
        } catch (e: Exception) { }
        b?.let { requestBodyWrite(it, 0, it.size) }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        stream?.write(b, off, len)
        try {
            bytesWritten += len.toLong()
        } catch (e: Exception) { }
        requestBodyWrite(b, off, len)
    }

    override fun flush() {
        stream?.flush()
        try {
            requestBody?.flush()
        } catch (e: Exception) {}
    }

    override fun close() {
        // The stream is closed before the captured body is read, and the buffer is released
        // afterwards. sendEvent and matchingConditions are handed to wrapWithTryCatch with this
        // block.
        wrapWithTryCatch(this.matchingConditions, ::sendEvent, {
            stream?.close()
            try {
                if (!this.stopCollectingExtraInformation) {
                    this.extras["requestSize"] = maxOf(bytesWritten, 0L)
                }
                // Decoded with Kotlin's default UTF-8 and stored only if at least one byte was
                // captured; a buffer dropped earlier leaves "rqb" unset.
                requestBody?.let{ if (it.size() > 0) { this.extras["rqb"] = String(it.toByteArray()) } }
            } catch (e: Exception) {}
            cleanupRequestBody()
        })
    }

    private fun cleanupRequestBody() {
        try {
            requestBody?.let {
                it.close()
                requestBody = null
            }
        } catch (e: Exception) {}
    }

    /**
     * Capture needs all of the following: the global switch, an HTTP connection, a request
     * Content-Type containing "json" or "text/plain", and a running total strictly between 0 and
     * the configured maximum. With a maximum of 1000, writes of 600 then 500 bytes give totals of
     * 600 (kept) and 1100 (refused). The whole body is then discarded rather than truncated.
     */
    private fun isRequestBodyWriteAllowed(): Boolean {
        try {
            if (NetworkRequestConfig.RQBCollectionEnabled.get() && urlConn is HttpURLConnection) {
                // A missing request Content-Type throws here and is caught, which disables capture.
                val contentType = urlConn.getRequestProperty("Content-Type")
                if (contentType.contains("json") || contentType.contains("text/plain")) {
                    if (bytesWritten > 0 && bytesWritten < NetworkRequestConfig.getMaxRequestResponseBodySize()) {
                        return true
                    }
                }
            }
        } catch (e: Exception) { }
        return false
    }

    private fun requestBodyWrite(b: ByteArray, off: Int, len: Int) {
        if (isRequestBodyWriteAllowed()) {
            try {
                requestBody?.write(b, off, len)
            } catch (e: Exception) {
            }
        } else {
            cleanupRequestBody()
        }
    }

    private fun requestBodyWrite(b: Int) {
        if (isRequestBodyWriteAllowed()) {
            try {
                requestBody?.write(b)
            } catch (e: Exception) {
            }
        } else {
            cleanupRequestBody()
        }
    }
}
