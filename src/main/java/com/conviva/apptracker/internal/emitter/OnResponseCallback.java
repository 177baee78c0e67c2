/*
 * Declares a single callback method that receives an OkHttp Response.
 */
package com.conviva.apptracker.internal.emitter;

import okhttp3.Response;

public interface OnResponseCallback {
    void onResponse(Response okHttpResponse);
}
