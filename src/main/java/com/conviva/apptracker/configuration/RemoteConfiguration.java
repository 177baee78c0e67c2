/*
 * Pairs the URL of the remote configuration with the HTTP method used to fetch it, and makes sure
 * at construction that the URL has a scheme.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;

import com.conviva.apptracker.network.HttpMethod;

/**
 * Where the remote configuration is fetched from.
 */
public class RemoteConfiguration implements Configuration {

    /**
     * The URL of the remote configuration. It is public and mutable because ConfigurationFetcher
     * rewrites an endpoint whose host is "default" to the built configuration path.
     */
    @NonNull
    public String endpoint;

    @NonNull
    public HttpMethod method;

    /**
     * @param endpoint the URL of the remote configuration. An endpoint without a scheme gets
     *                 "https://", so "default" becomes "https://default".
     * @param method   the HTTP method of the fetch.
     */
    public RemoteConfiguration(@NonNull String endpoint, @NonNull HttpMethod method) {
        this.endpoint = withScheme(endpoint);
        this.method = method;
    }

    @NonNull
    private static String withScheme(@NonNull String endpoint) {
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            return endpoint;
        }
        return "https://" + endpoint;
    }

    @NonNull
    @Override
    public Configuration copy() {
        return new RemoteConfiguration(endpoint, method);
    }
}
