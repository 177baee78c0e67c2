/*
 * Holds the outcome of one send: the HTTP status, whether the request was oversize, and the ids of
 * the events it carried, and decides from these whether those events stay stored for a later
 * attempt. Only 200..299 counts as success, so -1 (no response) is a failure.
 */
package com.conviva.apptracker.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outcome of one {@link Request}.
 */
public class RequestResult {

    private final int statusCode;
    private final boolean oversize;
    @NonNull
    private final List<Long> eventIds;

    /**
     * @param statusCode the HTTP status code, or -1 when no response came
     * @param oversize   whether the request was an oversize one
     * @param eventIds   the ids of the events the request carried
     */
    public RequestResult(int statusCode, boolean oversize, @NonNull List<Long> eventIds) {
        this.statusCode = statusCode;
        this.oversize = oversize;
        // The list is copied, so later changes to the caller's list do not alter the ids of this
        // result.
        this.eventIds = new ArrayList<>(eventIds);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return true for a 2xx status code
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isOversize() {
        return oversize;
    }

    @NonNull
    public List<Long> getEventIds() {
        return eventIds;
    }

    /**
     * Whether the events of a failed request should stay in the store for a later send.
     * The custom map decides for the status codes it holds; otherwise every failure is retried,
     * and a success never is. Oversize requests are never retried.
     *
     * @param customRetryForStatusCodes status code -> retry, may be null
     * @return true when the events should be kept for a later send
     */
    public boolean shouldRetry(@Nullable Map<Integer, Boolean> customRetryForStatusCodes) {
        // Success and oversize come before any custom entry: a failed oversize request is not
        // retried even if the map marks its status true.
        if (isSuccessful() || oversize) {
            return false;
        }
        if (customRetryForStatusCodes != null) {
            // Example: with the map {500: false}, a 500 gives false, while a 503 or a -1 is not in
            // the map and falls through to true.
            Boolean retry = customRetryForStatusCodes.get(statusCode);
            if (retry != null) {
                return retry;
            }
        }
        return true;
    }
}
