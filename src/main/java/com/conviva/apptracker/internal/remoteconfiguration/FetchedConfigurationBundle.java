/*
 * Turns a remote configuration JSON object into final fields, or wraps the app's own bundles as a
 * default. The JSON constructor rejects nothing for its content except a bundle entry that is not
 * an object, which throws. Values that are missing or out of range get defaults, and entries
 * without a namespace are counted and dropped. isSchemaCompatible and hasValidNamespaces then
 * judge the result, and ConfigurationProvider applies or caches only configurations that pass
 * both. sourceJson is what gets written to the cache and parsed again on the next start, which
 * runs it through this constructor once more.
 */
package com.conviva.apptracker.internal.remoteconfiguration;

/*
 * Remote configuration JSON format (all keys optional unless said):
 *
 *   "$schema"              String. The format's schema; when present its trailing version
 *                          "MAJOR-MINOR-PATCH" must have MAJOR == SUPPORTED_SCHEMA_MAJOR_VERSION (1),
 *                          e.g. "cv/rc/1-0-0", else the config is rejected as schema incompatible.
 *   "configurationVersion" String. The version of this configuration; the collector's "rcv" header
 *                          and the fetch's If-None-Match carry it. Default "".
 *   "cacheRefreshInterval" int, seconds between refetches. Default (and for values <= 0) 1800.
 *   "ci"                   Object, controlled ingestion: {"sel": {"pct": N}, "act": {"sl": "rcfg"|"none"}}.
 *                          Absent: every device is sampled in.
 *   "configurationBundle"  Array of objects, one per tracker namespace. Each needs a non-empty
 *                          "namespace" and holds the sections ConfigurationBundle reads:
 *                          "networkConfiguration", "trackerConfiguration", "subjectConfiguration",
 *                          "sessionConfiguration", "emitterConfiguration", "clickcc", "di",
 *                          "customEventTrackingConfiguration", "networkRequestTrackingConfiguration",
 *                          "traceparentconfig". A config without entries, or with an entry without
 *                          namespace, is rejected as having invalid namespaces.
 *
 * Example:
 * {
 *   "$schema": "cv/rc/1-0-0",
 *   "configurationVersion": "1.0.3",
 *   "cacheRefreshInterval": 1800,
 *   "ci": {"sel": {"pct": 30}, "act": {"sl": "rcfg"}},
 *   "configurationBundle": [
 *     {
 *       "namespace": "CAT",
 *       "networkConfiguration": {"endpoint": "https://appgw.conviva.com", "method": "post"},
 *       "sessionConfiguration": {"foregroundTimeout": 1800, "backgroundTimeout": 1800},
 *       "di": {"en": true, "lim": 30}
 *     }
 *   ]
 * }
 */

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.ControlledIngestion;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote configuration: its version, refresh interval, controlled ingestion and the
 * configuration bundles of the trackers' namespaces.
 */
public class FetchedConfigurationBundle {

    private static final String TAG = FetchedConfigurationBundle.class.getSimpleName();

    public static final String KEY_SCHEMA = "$schema";
    public static final String KEY_CONFIGURATION_VERSION = "configurationVersion";
    public static final String KEY_CACHE_REFRESH_INTERVAL = "cacheRefreshInterval";
    public static final String KEY_CONTROLLED_INGESTION = "ci";
    public static final String KEY_CONFIGURATION_BUNDLE = "configurationBundle";
    /**
     * Compared with the first number of the schema's trailing version in isSchemaCompatible.
     */
    public static final int SUPPORTED_SCHEMA_MAJOR_VERSION = 1;

    @Nullable
    public final String schema;
    @NonNull
    public final String configurationVersion;
    /**
     * In seconds.
     */
    public final int cacheRefreshInterval;
    @NonNull
    public final ControlledIngestion controlledIngestion;
    @NonNull
    public final List<ConfigurationBundle> configurationBundle;

    /**
     * Entries of "configurationBundle" left out for a missing or empty namespace.
     */
    final int entriesWithoutNamespace;
    /**
     * The JSON this bundle was read from, kept for the cache; null for a default bundle.
     */
    @Nullable
    private final String sourceJson;

    /**
     * @param appName    the app name, the default app id of each bundle's tracker configuration.
     * @param configJSON the remote configuration, in the format at the top of this file.
     * @throws JSONException if a bundle entry is not an object.
     */
    public FetchedConfigurationBundle(@NonNull String appName, @NonNull JSONObject configJSON) throws JSONException {
        // Kept before any parsing, so the cache gets the JSON exactly as received, including keys
        // this class does not read.
        sourceJson = configJSON.toString();
        // has together with isNull makes a JSON null count as an absent key, instead of being read
        // as a string.
        schema = configJSON.has(KEY_SCHEMA) && !configJSON.isNull(KEY_SCHEMA)
                ? configJSON.getString(KEY_SCHEMA) : null;
        configurationVersion = configJSON.has(KEY_CONFIGURATION_VERSION) && !configJSON.isNull(KEY_CONFIGURATION_VERSION)
                ? configJSON.getString(KEY_CONFIGURATION_VERSION) : "";
        // optInt falls back to the default when the value is missing or can't be read as a number.
        // With the check below, 0 or -5 become the default, while 900 stays 900.
        int interval = configJSON.optInt(KEY_CACHE_REFRESH_INTERVAL, TrackerConstants.CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC);
        // A non-positive interval would make the refresh timer fire without pause.
        cacheRefreshInterval = interval > 0 ? interval : TrackerConstants.CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC;
        // optJSONObject returns null when "ci" is missing or is not an object.
        // parseControlledIngestion treats that as every device sampled in.
        controlledIngestion = parseControlledIngestion(configJSON.optJSONObject(KEY_CONTROLLED_INGESTION));

        List<ConfigurationBundle> bundles = new ArrayList<>();
        int withoutNamespace = 0;
        JSONArray bundlesJson = configJSON.optJSONArray(KEY_CONFIGURATION_BUNDLE);
        if (bundlesJson != null) {
            for (int i = 0; i < bundlesJson.length(); i++) {
                // Throws JSONException for an entry that is not an object, so the whole
                // configuration fails to parse.
                JSONObject bundleJson = bundlesJson.getJSONObject(i);
                // For [{"namespace":""}, {"namespace":"CAT", ...}], one bundle is kept and
                // withoutNamespace becomes 1, so hasValidNamespaces returns false.
                if (!bundleJson.has("namespace") || bundleJson.isNull("namespace")
                        || bundleJson.getString("namespace").isEmpty()) {
                    withoutNamespace++;
                    continue;
                }
                // An entry without a network section is a bare bundle, which removes its tracker.
                bundles.add(bundleJson.optJSONObject("networkConfiguration") == null
                        ? new ConfigurationBundle(bundleJson.getString("namespace"))
                        : new ConfigurationBundle(appName, bundleJson));
            }
        }
        configurationBundle = bundles;
        entriesWithoutNamespace = withoutNamespace;
    }

    /**
     * A bundle of the app's own configurations, with every device sampled in and the default
     * refresh interval.
     */
    FetchedConfigurationBundle(@NonNull String configurationVersion, @Nullable List<ConfigurationBundle> bundles) {
        this.sourceJson = null;
        this.schema = null;
        this.configurationVersion = configurationVersion;
        this.cacheRefreshInterval = TrackerConstants.CONVIVA_DEFAULT_CACHE_INTERVAL_IN_SEC;
        this.controlledIngestion = ControlledIngestion.getControlledIngestionForSampling();
        // The list is copied, so later changes to the caller's list don't show here. Null becomes
        // an empty list that can't be modified.
        this.configurationBundle = bundles != null ? new ArrayList<>(bundles) : Collections.emptyList();
        this.entriesWithoutNamespace = 0;
    }

    @NonNull
    private static ControlledIngestion parseControlledIngestion(@Nullable JSONObject ciJson) {
        if (ciJson != null) {
            try {
                // Gson fills ControlledIngestion from the "ci" object. A null result or any parse
                // error falls back to sampling every device in.
                ControlledIngestion ci = Util.GSON.fromJson(ciJson.toString(), ControlledIngestion.class);
                if (ci != null) {
                    return ci;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception caught in parseControlledIngestion :: " + e.getLocalizedMessage());
            }
        }
        return ControlledIngestion.getControlledIngestionForSampling();
    }

    /**
     * @return true when there is no "$schema", or its trailing version has the supported major
     * version, e.g. "cv/rc/1-2-0".
     */
    public boolean isSchemaCompatible() {
        if (schema == null) {
            return true;
        }
        try {
            // "cv/rc/1-0-0" gives "1-0-0", then "1", which is compatible. With no '/', lastIndexOf
            // gives -1, so the whole string is used. "cv/rc/v1-0-0" gives "v1", which fails to
            // parse, so the result is false.
            String version = schema.substring(schema.lastIndexOf('/') + 1);
            String major = version.split("-")[0];
            return Integer.parseInt(major.trim()) == SUPPORTED_SCHEMA_MAJOR_VERSION;
        } catch (Exception e) {
            Logger.e(TAG, "Unreadable remote config schema: " + schema);
            return false;
        }
    }

    /**
     * @return true when there is at least one bundle and every entry had a namespace.
     */
    public boolean hasValidNamespaces() {
        // entriesWithoutNamespace counts entries the JSON constructor dropped, which the list no
        // longer shows.
        if (configurationBundle.isEmpty() || entriesWithoutNamespace > 0) {
            return false;
        }
        // The loop matters for bundles not built from JSON here, such as the app's own, whose
        // namespaces were never checked.
        for (ConfigurationBundle bundle : configurationBundle) {
            if (bundle.namespace.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the JSON this bundle was read from, or null for a default bundle.
     */
    @Nullable
    String getSourceJson() {
        return sourceJson;
    }

    @NonNull
    @Override
    public String toString() {
        // Reports only the number of bundles, not their contents.
        return "FetchedConfigurationBundle{configurationVersion=" + configurationVersion
                + ", cacheRefreshInterval=" + cacheRefreshInterval
                + ", bundles=" + configurationBundle.size() + "}";
    }
}
