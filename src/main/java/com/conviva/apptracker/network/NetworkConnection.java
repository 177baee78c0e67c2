/*
 * Declares a connection that sends a list of requests asynchronously, either without waiting or
 * reporting through a callback, and exposes its HTTP method and URI.
 */
package com.conviva.apptracker.network;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.emitter.EmitterCompleteCallback;

import java.util.List;

public interface NetworkConnection {

    void sendRequestsAsync(@NonNull List<Request> requests);
    
    void sendRequestsAsyncAwaitResults(@NonNull List<Request> requests,
                                       EmitterCompleteCallback callback);

    @NonNull
    HttpMethod getHttpMethod();

    @NonNull
    Uri getUri();
}
