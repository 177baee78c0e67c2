/*
 * Creates and caches the instrumented input, error and output streams of one HttpURLConnection,
 * handing every stream the same Timer, extras map and shouldReport flag. Request headers are
 * copied while the connection still allows it and passed to the input and error streams.
 * responseRequested, set through the wrapping connection's response getters, lets onDisconnect
 * report a request whose response was asked for while shouldReport is still true. Each stream is
 * created once under this object's lock and returned again on later calls.
 */
package com.conviva.instrumentation.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.tracker.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The stream side of one instrumented request, shared by InstrumentedHttpURLConnection and
 * InstrumentedHttpsURLConnection. The input, error and output streams it hands out share one
 * shouldReport flag, one Timer and one extras map, so a request yields at most one network event.
 */
final class InstrumentedConnectionStreams {
    private static final String TAG = InstrumentedConnectionStreams.class.getSimpleName();

    @NonNull
    private final HttpURLConnection connection;
    @NonNull
    private final String urlWithQuery;
    @Nullable
    private final JSONObject matchingConditions;

    /**
     * One Timer, one flag and one extras map are passed to every stream this object creates, so
     * writes and reads of the same request use the same instances.
     */
    private final Timer timer = new Timer();
    /**
     * Starts true; onDisconnect does nothing once it is false.
     */
    private final AtomicBoolean shouldReport = new AtomicBoolean(true);
    private final HashMap<String, Object> extras = new HashMap<>();

    /** Request headers as last seen before the connection was made; they cannot be read after. */
    @NonNull
    private volatile Map<String, List<String>> requestHeaders = Collections.emptyMap();

    /**
     * Created lazily and cached; read and written only under this object's lock.
     */
    @Nullable
    private InstrumentedInputStream inputStream;
    @Nullable
    private InstrumentedInputStream errorStream;
    @Nullable
    private InstrumentedOutputStream outputStream;

    /** Set once a response was asked for, so disconnect may report a request whose body was never read. */
    private volatile boolean responseRequested = false;

    InstrumentedConnectionStreams(@NonNull HttpURLConnection connection,
                                  @NonNull String urlWithQuery,
                                  @Nullable JSONObject matchingConditions) {
        this.connection = connection;
        this.urlWithQuery = urlWithQuery;
        this.matchingConditions = matchingConditions;
        // Copies the headers at construction, so a snapshot exists even if no request property is
        // set later.
        updateRequestHeaders();
    }

    /** Copies the request headers of the wrapped connection, which works only until it connects. */
    void updateRequestHeaders() {
        try {
            // getRequestProperties throws IllegalStateException once the connection is connected,
            // which the catch below absorbs.
            Map<String, List<String>> properties = connection.getRequestProperties();
            Map<String, List<String>> copy = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Entries with a null key or a null list are skipped, and each list is copied
                    // so later changes on the connection do not alter a snapshot already given to
                    // a stream.
                    copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }
            // The whole map is replaced by one volatile write, so readers see either the old copy
            // or the new one, never a half-built map.
            requestHeaders = copy;
        } catch (Exception e) {
            // Already connected: the last copy stays.
        }
    }

    void onResponseRequested() {
        // Volatile, so the flag set by a response getter on one thread is seen by onDisconnect on
        // another.
        responseRequested = true;
    }

    @NonNull
    synchronized InputStream getInputStream() throws IOException {
        // If building the stream throws, inputStream stays null and the next call tries again.
        if (inputStream == null) {
            // Headers are refreshed first because asking a connection for its input stream
            // connects it, after which they can no longer be read; responseRequested is set so
            // onDisconnect knows a response was expected.
            updateRequestHeaders();
            responseRequested = true;
            // Reports and rethrows when the connection has no input stream (e.g. an error status).
            inputStream = new InstrumentedInputStream(connection, urlWithQuery, requestHeaders,
                    timer, extras, shouldReport, matchingConditions);
        }
        return inputStream;
    }

    @Nullable
    synchronized InputStream getErrorStream() {
        if (errorStream == null) {
            // With no error body (no error status, or not connected) null is returned and nothing
            // is cached, so a later call checks again.
            InputStream stream = connection.getErrorStream();
            if (stream == null) {
                return null;
            }
            try {
                // Wraps the connection so the instrumented stream reads the error body where it
                // would normally read the input stream.
                errorStream = new InstrumentedInputStream(new ErrorStreamConnection(connection, stream),
                        urlWithQuery, requestHeaders, timer, extras, shouldReport, matchingConditions);
            } catch (Exception e) {
                Logger.e(TAG, "Exception in getErrorStream :: " + e.getLocalizedMessage());
                // If wrapping fails, the raw error stream is still returned, so the caller gets
                // the body, but errorStream stays null and this read is not instrumented.
                return stream;
            }
        }
        return errorStream;
    }

    @NonNull
    synchronized OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            // Headers are refreshed before the output stream is requested, since that request can
            // connect the connection.
            updateRequestHeaders();
            // Reports and rethrows when the connection cannot give an output stream.
            outputStream = new InstrumentedOutputStream(connection, urlWithQuery, extras, timer,
                    shouldReport, matchingConditions);
        }
        return outputStream;
    }

    /**
     * Called before the wrapped connection is disconnected: a request whose response was asked for
     * but whose body stream was never closed is reported now, unless it was reported already.
     */
    void onDisconnect() {
        // Nothing to do once reporting is off, or when no response getter or input stream was ever
        // used: a connection that was never asked for its response is not reported here.
        if (!shouldReport.get() || !responseRequested) {
            return;
        }
        try {
            InputStream stream;
            // The cached streams are read under the lock and the report is sent outside it; the
            // input stream is preferred over the error stream.
            synchronized (this) {
                stream = inputStream != null ? inputStream : errorStream;
            }
            // With no stream yet, getInputStream builds one only so it can report; a failure there
            // is reported and thrown by the stream and swallowed by the catch below.
            if (stream == null) {
                // Reports by itself when the connection has no input stream.
                stream = getInputStream();
            }
            // Reports through the cached stream, so the event uses the Timer and extras it shares
            // with the other streams.
            if (stream instanceof InstrumentedInputStream) {
                ((InstrumentedInputStream) stream).sendEvent(matchingConditions, null);
            }
        } catch (Exception e) {
            // Already reported by the stream.
        }
    }

    /**
     * Lets an error stream go through InstrumentedInputStream, which reads its body from
     * getInputStream: everything else is read from the real connection.
     */
    private static final class ErrorStreamConnection extends HttpURLConnection {
        /**
         * The real connection, to which everything but the two stream getters is forwarded.
         */
        @NonNull
        private final HttpURLConnection connection;
        @NonNull
        private final InputStream errorStream;

        ErrorStreamConnection(@NonNull HttpURLConnection connection, @NonNull InputStream errorStream) {
            // super only records the URL; this object never connects itself.
            super(connection.getURL());
            this.connection = connection;
            this.errorStream = errorStream;
        }

        @Override
        public InputStream getInputStream() {
            // Both getters return the same error stream, so a reader of the input stream gets the
            // error body.
            return errorStream;
        }

        @Override
        public InputStream getErrorStream() {
            return errorStream;
        }

        /**
         * connect does nothing, since the real connection is already connected when it has an
         * error stream.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
            // Goes to the real connection, not the wrapper, so onDisconnect is not triggered
            // again.
            connection.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return connection.usingProxy();
        }

        @Override
        public int getResponseCode() throws IOException {
            // Status, message, method and headers come from the real connection, so the
            // instrumented stream sees the real response.
            return connection.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return connection.getResponseMessage();
        }

        @Override
        public String getRequestMethod() {
            return connection.getRequestMethod();
        }

        @Override
        public String getContentType() {
            return connection.getContentType();
        }

        @Override
        public String getHeaderField(String name) {
            return connection.getHeaderField(name);
        }

        @Override
        public String getHeaderField(int n) {
            return connection.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return connection.getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return connection.getHeaderFields();
        }
    }
}
