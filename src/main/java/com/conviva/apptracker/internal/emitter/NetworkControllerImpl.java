/*
 * Forwards each network property, on both get and set, straight to the emitter that the service
 * provider returns. It holds no state of its own, so a value read here is always the emitter's
 * current value. That includes a change made through another path. Nothing is validated here, so
 * every check on endpoint, method, path or timeout is left to the emitter.
 */
package com.conviva.apptracker.internal.emitter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.NetworkController;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;
import com.conviva.apptracker.network.HttpMethod;

/**
 * An implementation of {@link NetworkController} over the network settings of the tracker's
 * emitter. Changes take effect on the emitter's next send.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NetworkControllerImpl extends Controller implements NetworkController {

    public NetworkControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    // --- Properties

    @Override
    public void setEndpoint(@NonNull String endpoint) {
        getEmitter().setEndpoint(endpoint);
    }

    @NonNull
    @Override
    public String getEndpoint() {
        return getEmitter().getEndpoint();
    }

    @Override
    public void setMethod(@NonNull HttpMethod method) {
        getEmitter().setHttpMethod(method);
    }

    @NonNull
    @Override
    public HttpMethod getMethod() {
        return getEmitter().getHttpMethod();
    }

    @Override
    public void setCustomPostPath(@NonNull String path) {
        getEmitter().setCustomPostPath(path);
    }

    @Nullable
    @Override
    public String getCustomPostPath() {
        return getEmitter().getCustomPostPath();
    }

    @Override
    public void setTimeout(int timeout) {
        getEmitter().setTimeout(timeout);
    }

    @Override
    public int getTimeout() {
        return getEmitter().getTimeout();
    }

    // --- Private

    @NonNull
    private Emitter getEmitter() {
        // The emitter is fetched from the service provider on every call rather than kept in a
        // field, so this controller holds no reference of its own to it.
        return serviceProvider.getEmitter();
    }
}
