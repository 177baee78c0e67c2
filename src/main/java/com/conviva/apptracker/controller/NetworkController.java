package com.conviva.apptracker.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.network.HttpMethod;

/**
 * This class is used to configure the network
 */
public interface NetworkController {

    /**
     * Sets the endpoint for the tracker.
     * @param endpoint the endpoint to which data is sent
     */
    void setEndpoint(@NonNull String endpoint);
    /**
     * Gets the endpoint for the tracker.
     *
     * @return the endpoint
     */
    @NonNull
    String getEndpoint();
    /**
     * Sets the HTTP method for network requests.
     *
     * @param method {@link HttpMethod}
     */
    void setMethod(@NonNull HttpMethod method);
    /**
     * Gets the HTTP method for network requests.
     *
     * @return the method
     */
    @NonNull
    HttpMethod getMethod();
    /**
     * Sets the HTTP POST path.
     * For HTTP POST requests, the receiver might have a custom path different from standard one.
     *
     * @param path to be set
     */
    void setCustomPostPath(@NonNull String path);
    /**
     * Gets the HTTP POST path.
     *
     * @return the custom POST path if set, or {@code null} if the standard path is used
     */
    @Nullable
    String getCustomPostPath();
    /**
     * Sets the network connection timeout.
     *
     * @param timeout in milliseconds
     */
    void setTimeout(int timeout);
    /**
     * Returns the network connection timeout.
     *
     * @return the current timeout
     */
    int getTimeout();
}
