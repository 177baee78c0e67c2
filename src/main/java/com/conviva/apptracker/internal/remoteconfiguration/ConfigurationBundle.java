/*
 * Groups the per-section configurations for one tracker namespace into a single object, with each
 * section nullable. A bundle is filled in one of two ways: by parsing a JSON document, where each
 * known key becomes one section, or from a list of configuration objects sorted into sections by
 * their runtime type. getConfigurations flattens the non-null sections back into a list. copy
 * produces a new bundle that points at the same section objects.
 */
package com.conviva.apptracker.internal.remoteconfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.configuration.Configuration;
import com.conviva.apptracker.configuration.CustomEventConfiguration;
import com.conviva.apptracker.configuration.DiagnosticInfoConfiguration;
import com.conviva.apptracker.configuration.EmitterConfiguration;
import com.conviva.apptracker.configuration.NetworkConfiguration;
import com.conviva.apptracker.configuration.NetworkRequestTrackingConfiguration;
import com.conviva.apptracker.configuration.SessionConfiguration;
import com.conviva.apptracker.configuration.SubjectConfiguration;
import com.conviva.apptracker.configuration.TraceparentGenerationConfiguration;
import com.conviva.apptracker.configuration.TrackerConfiguration;
import com.conviva.apptracker.configuration.ViewClickConditionalCollectionConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores configuration.
 */
public class ConfigurationBundle implements Configuration{
    /**
     * The unique identifier for this bundle's configurations.
     */
    @NonNull
    public final String namespace;
    /**
     * Null means the bundle carries no setting for this section. The JSON and varargs constructors
     * start this field and trackerConfiguration with defaults, so neither is null when those
     * constructors finish.
     */
    @Nullable
    public NetworkConfiguration networkConfiguration;

    @Nullable
    public TrackerConfiguration trackerConfiguration;

    @Nullable
    public ViewClickConditionalCollectionConfiguration viewClickConditionalCollectionConfiguration;
    @Nullable
    public SubjectConfiguration subjectConfiguration;

    @Nullable
    public SessionConfiguration sessionConfiguration;

    @Nullable
    public CustomEventConfiguration customEventConfiguration;

    @Nullable
    public EmitterConfiguration emitterConfiguration;

    @Nullable
    public NetworkRequestTrackingConfiguration networkRequestTrackingConfiguration;

    @Nullable
    public TraceparentGenerationConfiguration traceparentGenerationConfiguration;

    @Nullable
    public DiagnosticInfoConfiguration diagnosticInfoConfiguration;

    /**
     * Not set by any constructor, so it starts false; copy carries it over.
     */
    public boolean userClickAutoTracking;

    /**
     * @param namespace Tracker namespace to create bundle.
     */
    ConfigurationBundle(@NonNull String namespace) {
        // The casts pick the three-argument constructor, which leaves every section null.
        this(namespace,(NetworkConfiguration) null, (TrackerConfiguration) null);
    }

    /**
     * @param namespace Tracker namespace to create bundle.
     * @param network Network configuration.
     * @param tracker Tracker configuration.
     */
    ConfigurationBundle(@NonNull String namespace,
                        @Nullable NetworkConfiguration network,
                        @Nullable TrackerConfiguration tracker) {
        this.namespace = namespace;
        this.networkConfiguration = network;
        this.trackerConfiguration = tracker;
    }

    /**
     * @param appName The name of the application.
     * @param configJSON The sensor configuration in JSON format
     * @throws JSONException If the JSON object does not have the namespace key.
     */
    public ConfigurationBundle(@NonNull final String appName, @NonNull final JSONObject configJSON) throws JSONException {
        // getString throws JSONException when "namespace" is missing, so no bundle is built
        // without one. The network and tracker sections start as defaults, so they are present
        // even when the JSON lacks their keys.
        this(
                configJSON.getString("namespace"),
                new NetworkConfiguration(),
                new TrackerConfiguration(appName)
        );
        JSONObject json;
        // optJSONObject returns null when a key is missing or its value is not an object. Each
        // absent section therefore keeps its earlier value: the default for network and tracker,
        // and null for the rest.
        if ((json = configJSON.optJSONObject("networkConfiguration")) != null) {
            this.networkConfiguration = new NetworkConfiguration(json);
        }
        if ((json = configJSON.optJSONObject("trackerConfiguration")) != null) {
            // appName is passed again because the tracker section is rebuilt from the JSON and
            // needs it alongside the parsed values.
            this.trackerConfiguration = new TrackerConfiguration(appName, json);
        }
        // The short keys "clickcc", "di" and "traceparentconfig" are read as they stand, while the
        // other sections use their full names.
        if ((json = configJSON.optJSONObject("clickcc")) != null) {
            this.viewClickConditionalCollectionConfiguration = new ViewClickConditionalCollectionConfiguration(json);
        }

        if ((json = configJSON.optJSONObject("di")) != null) {
            this.diagnosticInfoConfiguration = new DiagnosticInfoConfiguration(json);
        }

        if ((json = configJSON.optJSONObject("subjectConfiguration")) != null) {
            this.subjectConfiguration = new SubjectConfiguration(json);
        }
        if ((json = configJSON.optJSONObject("sessionConfiguration")) != null) {
            this.sessionConfiguration = new SessionConfiguration(json);
        }
        if ((json = configJSON.optJSONObject("customEventTrackingConfiguration")) != null) {
            this.customEventConfiguration = new CustomEventConfiguration(json);
        }
        if ((json = configJSON.optJSONObject("emitterConfiguration")) != null) {
            this.emitterConfiguration = new EmitterConfiguration(json);
        }
        if ((json = configJSON.optJSONObject("networkRequestTrackingConfiguration")) != null) {
            this.networkRequestTrackingConfiguration = new NetworkRequestTrackingConfiguration(json);
        }
        if ((json = configJSON.optJSONObject("traceparentconfig")) != null) {
            this.traceparentGenerationConfiguration = new TraceparentGenerationConfiguration(json);
        }
    }

    /**
     * Sorts each passed configuration into its section by runtime type. When two arguments of the
     * same type are given, the later one wins. Arguments of other types, including null, are
     * ignored. Network and tracker start as defaults built from appName and are replaced only if
     * such an argument is present.
     */
    public ConfigurationBundle(@NonNull final String namespace, @NonNull final String appName, @NonNull final Configuration... configurations) {
        this(namespace,new NetworkConfiguration(), new TrackerConfiguration(appName));

        for (Configuration configuration: configurations) {
            // For the first seven types, the first matching instanceof test decides the slot, so a
            // subclass object lands in its parent's slot. For example, a
            // NetworkRequestTrackingConfigUpdate fills networkRequestTrackingConfiguration. In the
            // final branch the three checks are independent, so an object matching more than one
            // of them would fill each matching slot.
            if (configuration instanceof NetworkConfiguration) {
                this.networkConfiguration = (NetworkConfiguration) configuration;
            } else if (configuration instanceof TrackerConfiguration) {
                this.trackerConfiguration = (TrackerConfiguration) configuration;
            } else if (configuration instanceof ViewClickConditionalCollectionConfiguration) {
                this.viewClickConditionalCollectionConfiguration = (ViewClickConditionalCollectionConfiguration) configuration;
            } else if (configuration instanceof SubjectConfiguration) {
                this.subjectConfiguration = (SubjectConfiguration) configuration;
            } else if (configuration instanceof SessionConfiguration) {
                this.sessionConfiguration = (SessionConfiguration) configuration;
            } else if (configuration instanceof CustomEventConfiguration) {
                this.customEventConfiguration = (CustomEventConfiguration) configuration;
            } else if (configuration instanceof EmitterConfiguration) {
                this.emitterConfiguration = (EmitterConfiguration) configuration;
            }else {
                if(configuration instanceof NetworkRequestTrackingConfiguration) {
                    this.networkRequestTrackingConfiguration = (NetworkRequestTrackingConfiguration) configuration;
                }

                if(configuration instanceof TraceparentGenerationConfiguration) {
                    this.traceparentGenerationConfiguration = (TraceparentGenerationConfiguration) configuration;
                }

                if(configuration instanceof DiagnosticInfoConfiguration) {
                    this.diagnosticInfoConfiguration = (DiagnosticInfoConfiguration) configuration;
                }
            }
        }
    }
    /**
     * @return A list of the configurations contained by this bundle.
     */
    @NonNull
    public List<Configuration> getConfigurations() {
        // Builds a new list on each call and skips null sections. The order is fixed: network,
        // tracker, click collection, subject, session, custom event, emitter, network request
        // tracking, traceparent, then diagnostic info. A bundle from the namespace-only
        // constructor yields an empty list.
        List<Configuration> array = new ArrayList<>();

        if (this.networkConfiguration != null) {
            array.add(this.networkConfiguration);
        }

        if (this.trackerConfiguration != null) {
            array.add(this.trackerConfiguration);
        }
        if (this.viewClickConditionalCollectionConfiguration != null) {
            array.add(this.viewClickConditionalCollectionConfiguration);
        }
        if (this.subjectConfiguration != null) {
            array.add(this.subjectConfiguration);
        }
        if (this.sessionConfiguration != null) {
            array.add(this.sessionConfiguration);
        }
        if (this.customEventConfiguration != null) {
            array.add(this.customEventConfiguration);
        }

        if(this.emitterConfiguration != null) {
            array.add(this.emitterConfiguration);
        }

        if (this.networkRequestTrackingConfiguration != null) {
            array.add(this.networkRequestTrackingConfiguration);
        }

        if(this.traceparentGenerationConfiguration != null) {
            array.add(this.traceparentGenerationConfiguration);
        }
        if(this.diagnosticInfoConfiguration != null) {
            array.add(this.diagnosticInfoConfiguration);
        }

        return array;
    }

    @Override
    @NonNull
    public Configuration copy() {
        // This is a shallow copy: both bundles share the same section objects, so a change to a
        // section through one shows in the other.
        ConfigurationBundle bundle = new ConfigurationBundle(this.namespace, this.networkConfiguration, this.trackerConfiguration);

        // Reassigns what the constructor already set for network and tracker. The later fields
        // have no constructor path, so they must be set here.
        bundle.networkConfiguration = this.networkConfiguration;

        bundle.trackerConfiguration = this.trackerConfiguration;

        bundle.viewClickConditionalCollectionConfiguration = this.viewClickConditionalCollectionConfiguration;

        bundle.subjectConfiguration = this.subjectConfiguration;

        bundle.sessionConfiguration = this.sessionConfiguration;

        bundle.customEventConfiguration = this.customEventConfiguration;

        bundle.emitterConfiguration = this.emitterConfiguration;

        bundle.networkRequestTrackingConfiguration = this.networkRequestTrackingConfiguration;

        bundle.traceparentGenerationConfiguration = this.traceparentGenerationConfiguration;

        bundle.diagnosticInfoConfiguration = this.diagnosticInfoConfiguration;

        // Copied explicitly because no constructor takes this flag.
        bundle.userClickAutoTracking = this.userClickAutoTracking;

        return bundle;
    }
}
