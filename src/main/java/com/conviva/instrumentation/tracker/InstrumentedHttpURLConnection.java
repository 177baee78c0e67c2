/*
 * Stands in for an HttpURLConnection: callers use this object, every setting and response getter
 * is forwarded to the wrapped connection, and streams come from a shared
 * InstrumentedConnectionStreams. Header setters and connect refresh the helper's header copy while
 * the connection still allows it; every response getter marks the response as requested, and
 * disconnect lets the helper report such a request before the real connection is closed. Methods
 * not overridden, such as getContent, run URLConnection code that calls this object's overridden
 * getters.
 */
package com.conviva.instrumentation.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Wraps an HttpURLConnection that may be tracked. Everything is delegated to the wrapped
 * connection; the input, error and output streams go through InstrumentedInputStream and
 * InstrumentedOutputStream, which share one report flag and Timer so one network event is sent
 * per request. getContent is not delegated: URLConnection's reads this connection's input stream.
 */
public class InstrumentedHttpURLConnection extends HttpURLConnection {

    @NonNull
    private final HttpURLConnection connection;
    @NonNull
    private final InstrumentedConnectionStreams streams;

    public InstrumentedHttpURLConnection(@NonNull URL url,
                                         @NonNull HttpURLConnection connection,
                                         @NonNull String urlWithQuery,
                                         @Nullable JSONObject matchingConditions) {
        // super only stores the URL for the base class; getURL is overridden to return the wrapped
        // connection's URL instead.
        super(url);
        this.connection = connection;
        // The helper copies the headers now, before the caller has had a chance to connect.
        this.streams = new InstrumentedConnectionStreams(connection, urlWithQuery, matchingConditions);
    }

    // Streams

    @Override
    public InputStream getInputStream() throws IOException {
        // Asking for the input stream also marks the response as requested inside the helper.
        return streams.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return streams.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return streams.getOutputStream();
    }

    // Connection

    @Override
    public void connect() throws IOException {
        // Headers are copied before connecting because afterwards the wrapped connection refuses
        // to give them.
        streams.updateRequestHeaders();
        connection.connect();
    }

    @Override
    public void disconnect() {
        // onDisconnect may need the connection's stream and status to report, so it runs while the
        // connection is still open.
        streams.onDisconnect();
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        // usingProxy, getURL, getPermission and toString describe the wrapped connection, so the
        // caller sees the real target.
        return connection.usingProxy();
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    // Request

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The method is stored only on the wrapped connection; this object's inherited method
        // field keeps its default.
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // If the connection is already connected, setRequestProperty throws first and the copy is
        // skipped, leaving the previous snapshot.
        connection.setRequestProperty(key, value);
        streams.updateRequestHeaders();
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
        // A second value for the same key shows up as a two-element list in the refreshed copy.
        streams.updateRequestHeaders();
    }

    @Override
    public String getRequestProperty(String key) {
        // Reads go straight to the wrapped connection, not to the helper's copy.
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Streaming mode, timeouts and other settings live only on the wrapped connection; the
        // inherited fields for them stay at their defaults.
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        // Redirect following is set per instance on the wrapped connection only.
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        connection.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    // Response

    @Override
    public int getResponseCode() throws IOException {
        // Every response getter marks the response as requested before delegating, so a caller who
        // only reads the status code and then disconnects still gets a report through
        // onDisconnect.
        streams.onResponseRequested();
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        streams.onResponseRequested();
        return connection.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // Header getters count as a response request too, since reading any header makes the
        // connection fetch the response.
        streams.onResponseRequested();
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        streams.onResponseRequested();
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        streams.onResponseRequested();
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        streams.onResponseRequested();
        return connection.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        // The typed header getters are overridden as well, so they mark the response and use the
        // wrapped connection's own parsing.
        streams.onResponseRequested();
        return connection.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        streams.onResponseRequested();
        return connection.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        streams.onResponseRequested();
        return connection.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public String getContentType() {
        // Content getters read response headers, so they also mark the response as requested.
        streams.onResponseRequested();
        return connection.getContentType();
    }

    @Override
    public String getContentEncoding() {
        streams.onResponseRequested();
        return connection.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        streams.onResponseRequested();
        return connection.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        streams.onResponseRequested();
        return connection.getContentLengthLong();
    }

    @Override
    public long getDate() {
        streams.onResponseRequested();
        // The date getters follow the same rule: mark, then forward.
        return connection.getDate();
    }

    @Override
    public long getExpiration() {
        streams.onResponseRequested();
        return connection.getExpiration();
    }

    @Override
    public long getLastModified() {
        streams.onResponseRequested();
        // Any response getter added to this class should also call onResponseRequested, or a
        // request read only through it is not reported on disconnect.
        return connection.getLastModified();
    }
}
