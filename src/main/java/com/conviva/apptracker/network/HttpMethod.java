/*
 * Chooses how OkHttpNetworkConnection builds each request: as query parameters or as a JSON body.
 */
package com.conviva.apptracker.network;

/**
 * HTTP method used to send events to the collector.
 */
public enum HttpMethod {
    GET,
    POST
}
