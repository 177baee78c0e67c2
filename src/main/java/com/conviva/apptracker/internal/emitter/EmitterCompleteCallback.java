/*
 * Declares a single callback method that receives a list of RequestResult objects.
 */
package com.conviva.apptracker.internal.emitter;

import com.conviva.apptracker.network.RequestResult;

import java.util.List;

public interface EmitterCompleteCallback {
    void onComplete(List<RequestResult> results);
}
