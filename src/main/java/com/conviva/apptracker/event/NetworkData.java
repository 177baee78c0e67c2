/*
 * Records one network request and response as a self-describing event. The constructor stores the
 * caller's URL, method, bodies, header maps, timestamps and status, then derives the request and
 * response sizes from each header map's content-length entry and the duration as response minus
 * request timestamp. getDataPayload turns the stored and derived values into a flat map under
 * fixed keys and drops empty entries, getSchema returns a constant schema string, and the getters
 * expose the same stored and derived values.
 */
package com.conviva.apptracker.event;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetworkData extends AbstractSelfDescribing {
    /**
     * Derived in the constructor, not passed in: a request timestamp of 1000 and a response
     * timestamp of 1250 give 250, and a response timestamp earlier than the request gives a
     * negative value.
     */
    private final int duration;
    private final String targetUrl;
    private final String method;
    private final String contentType;
    private final String rqb;
    private final Map<String, Object> rqh;
    private final int requestSize;
    private final int requestTimestamp;
    private final int responseTimestamp;
    private final String responseStatusText;
    private final String rsb;
    private final int responseStatusCode;
    private final int responseSize;
    private final Map<String, Object> rsh;

    public NetworkData(@NonNull String targetUrl,
                       @NonNull String method,
                       @NonNull String contentType,
                       String rqb,
                       Map<String, Object> rqh,
                       int requestTimestamp,
                       int responseTimestamp,
                       String responseStatusText,
                       String rsb,
                       int responseStatusCode,
                       Map<String, Object> rsh) {
        this.targetUrl = targetUrl;
        this.method = method;
        this.contentType = contentType;
        this.rqb = rqb;
        this.rqh = rqh;
        this.requestTimestamp = requestTimestamp;
        this.responseTimestamp = responseTimestamp;
        this.responseStatusText = responseStatusText;
        this.rsb = rsb;
        this.responseStatusCode = responseStatusCode;
        this.rsh = rsh;
        // Sizes come only from the header maps, never from the body strings; a null map or a
        // missing header gives 0, and the maps themselves are kept by reference as passed.
        this.requestSize = getContentLengthFor(rqh);
        this.responseSize = getContentLengthFor(rsh);
        this.duration = responseTimestamp - requestTimestamp;
    }

    @NonNull
    @Override
    public Map<String, Object> getDataPayload() {
        Map<String, Object> dataPayload = new HashMap<>();

        dataPayload.put("targetUrl", targetUrl);
        dataPayload.put("method", method);
        dataPayload.put("contentType", contentType);
        dataPayload.put("rqb", rqb);
        dataPayload.put("rqh", rqh);
        dataPayload.put("requestSize", requestSize);
        dataPayload.put("responseSize", responseSize);
        dataPayload.put("requestTimestamp", requestTimestamp);
        dataPayload.put("responseTimestamp", responseTimestamp);
        dataPayload.put("responseStatusText", responseStatusText);
        dataPayload.put("rsb", rsb);
        dataPayload.put("rsh", rsh);
        dataPayload.put("responseStatusCode", responseStatusCode);
        dataPayload.put("duration", duration);

        // Entries whose value is null, the empty string or the literal text "null" are dropped, so
        // absent bodies or status text never reach the payload; numbers such as a size of 0 and
        // empty header maps stay because they never equal a string. removeIf needs API level 24
        // (N), so older devices take the iterator branch, which removes through the iterator to
        // avoid ConcurrentModificationException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataPayload
                    .entrySet()
                    .removeIf(
                            entry ->
                                    entry.getValue() == null ||
                                            entry.getValue().equals("") ||
                                            entry.getValue().equals("null")
                    );
        } else {
            Iterator<Map.Entry<String, Object>> iterator = dataPayload.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                if (entry.getValue() == null || entry.getValue().equals("") || entry.getValue().equals("null")) {
                    iterator.remove();
                }
            }
        }

        return dataPayload;
    }

    /**
     * Reads only the exact lowercase key "content-length": an Integer is returned as is, a String
     * is parsed ("512" gives 512, "abc" or " 512" gives 0), and any other type, such as a Long, or
     * a null map gives 0.
     */
    int getContentLengthFor(Map<String, Object> header) {
        if (header != null) {
            Object contentLength = header.get("content-length");
            if (contentLength instanceof Integer) {
                return (int) contentLength;
            } else if (contentLength instanceof String) {
                try {
                    return Integer.parseInt((String) contentLength);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public String getSchema() {
        return "cv/nr/1-0-5";
    }

    public int getDuration() {
        return this.duration;
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }

    public String getMethod() {
        return this.method;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getRqb() {
        return this.rqb;
    }

    public Map<String, Object> getRqh() {
        return this.rqh;
    }

    public int getRequestSize() {
        return this.requestSize;
    }

    /**
     * The stored timestamps are ints; this getter and the next widen them to long without changing
     * the value.
     */
    public long getRequestTimestamp() {
        return this.requestTimestamp;
    }

    public long getResponseTimestamp() {
        return this.responseTimestamp;
    }

    public String getResponseStatusText() {
        return this.responseStatusText;
    }

    public String getRsb() {
        return this.rsb;
    }

    public int getResponseStatusCode() {
        return this.responseStatusCode;
    }

    public int getResponseSize() {
        return this.responseSize;
    }

    public Map<String, Object> getRsh() {
        return this.rsh;
    }
}
