/*
 * Holds where events are sent: the collector endpoint, HTTP method, optional POST path and
 * connection timeout, each with a default so that the no-argument constructor is usable. The JSON
 * constructor overrides a default only when a key carries a usable value. copy() rebuilds the
 * instance through the two-argument constructor and then copies the remaining fields.
 */
package com.conviva.apptracker.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.network.HttpMethod;

import org.json.JSONObject;

/**
 * Where and how the tracker sends its events.
 */
public class NetworkConfiguration implements Configuration {

    /**
     * Fallback timeout in milliseconds, also kept when the JSON gives a timeout of zero or less.
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 5000;

    @NonNull
    private String endpoint = TrackerConstants.CONVIVA_PRODUCTION_ENDPOINT;
    @NonNull
    private HttpMethod method = HttpMethod.POST;
    /**
     * Null sends POST requests to the standard path, "/" + CONVIVA_PROTOCOL_VERSION.
     */
    @Nullable
    private String customPostPath;
    private int timeout = DEFAULT_TIMEOUT_MILLIS;

    /**
     * The Conviva production endpoint with POST.
     */
    public NetworkConfiguration() {
    }

    /**
     * @param endpoint the collector URL; without a scheme the connection adds "https://".
     */
    public NetworkConfiguration(@NonNull String endpoint) {
        this(endpoint, HttpMethod.POST);
    }

    public NetworkConfiguration(@NonNull String endpoint, @NonNull HttpMethod method) {
        this.endpoint = endpoint;
        this.method = method;
    }

    /**
     * Uses the keys "endpoint", "method" ("get" or "post", any case), "customPostPath" and
     * "timeout" (ms). Missing or empty keys keep their defaults; a failure is logged and the keys
     * not yet read keep their defaults.
     */
    public NetworkConfiguration(@NonNull JSONObject config) {
        try {
            String endpoint = config.optString("endpoint", "");
            // An empty or missing endpoint keeps the production endpoint rather than storing an
            // empty URL.
            if (!endpoint.isEmpty()) {
                this.endpoint = endpoint;
            }
            String method = config.optString("method", "");
            // Any other text, such as "put", or a missing key leaves method at POST.
            if (method.equalsIgnoreCase(HttpMethod.GET.name())) {
                this.method = HttpMethod.GET;
            } else if (method.equalsIgnoreCase(HttpMethod.POST.name())) {
                this.method = HttpMethod.POST;
            }
            // optString turns a JSON null into "null", so has/isNull are checked first.
            if (config.has("customPostPath") && !config.isNull("customPostPath")) {
                String customPostPath = config.getString("customPostPath");
                // An empty path is skipped, so customPostPath stays null.
                if (!customPostPath.isEmpty()) {
                    this.customPostPath = customPostPath;
                }
            }
            int timeout = config.optInt("timeout", DEFAULT_TIMEOUT_MILLIS);
            // Only positive values replace the default: "timeout": 0 or -1 keeps 5000 ms.
            // setTimeout, by contrast, stores any value without a check.
            if (timeout > 0) {
                this.timeout = timeout;
            }
        } catch (Exception e) {
            String TAG = NetworkConfiguration.class.getSimpleName();
            Logger.e(TAG, "Exception caught in NetworkConfiguration :: " + e.getLocalizedMessage());
        }
    }

    @NonNull
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(@NonNull String endpoint) {
        this.endpoint = endpoint;
    }

    @NonNull
    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(@NonNull HttpMethod method) {
        this.method = method;
    }

    @Nullable
    public String getCustomPostPath() {
        return customPostPath;
    }

    public void setCustomPostPath(@Nullable String customPostPath) {
        this.customPostPath = customPostPath;
    }

    /**
     * @return the connection timeout in milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @NonNull
    @Override
    public Configuration copy() {
        // The constructor sets endpoint and method; the other two fields are copied after it.
        NetworkConfiguration copy = new NetworkConfiguration(endpoint, method);
        copy.customPostPath = customPostPath;
        copy.timeout = timeout;
        return copy;
    }
}
