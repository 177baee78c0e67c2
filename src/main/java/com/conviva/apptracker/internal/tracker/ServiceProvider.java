/*
 * Builds and holds every object of one tracker namespace and applies configurations to them. The
 * constructor sorts the app's configurations by type, creates the emitter, subject, session and
 * tracker from them, then creates the controllers, each of which finds those objects through this
 * provider. It then pushes defaults and the app's runtime configurations into the static
 * instrumentation settings. Later, update applies cached, default or remote configurations: it
 * skips the app's own objects by identity, sets live objects directly and routes everything else
 * through update objects, which keep the current state for the controllers and the
 * instrumentation. shutdown closes the tracker and falls back to shutting the emitter down if that
 * fails.
 */
package com.conviva.apptracker.internal.tracker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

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
import com.conviva.apptracker.event.DiagnosticInfo;
import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.internal.customevent.CustomEventConfigurationUpdate;
import com.conviva.apptracker.internal.customevent.CustomEventControllerImpl;
import com.conviva.apptracker.internal.diagnsoticinfo.DiagnosticInfoConfigUpdate;
import com.conviva.apptracker.internal.emitter.Emitter;
import com.conviva.apptracker.internal.emitter.EmitterControllerImpl;
import com.conviva.apptracker.internal.emitter.NetworkControllerImpl;
import com.conviva.apptracker.internal.gdpr.GdprControllerImpl;
import com.conviva.apptracker.internal.globalcontexts.GlobalContextsControllerImpl;
import com.conviva.apptracker.internal.networkrequesttracking.NetworkRequestTrackingConfigUpdate;
import com.conviva.apptracker.internal.session.Session;
import com.conviva.apptracker.internal.session.SessionControllerImpl;
import com.conviva.apptracker.internal.traceparent.TraceparentGenerationConfigurationUpdate;
import com.conviva.apptracker.internal.traceparent.TraceparentGenerationControllerImpl;
import com.conviva.apptracker.internal.viewclicktracking.ViewClickConditionalCollectionConfigUpdate;
import com.conviva.apptracker.util.TimeMeasure;
import com.conviva.instrumentation.tracker.NavigationInstrumentation;
import com.conviva.instrumentation.tracker.NetworkRequestConfig;
import com.conviva.instrumentation.tracker.ViewInstrumentation;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Owns the objects of one tracker namespace: the emitter, subject, session, tracker, their
 * controllers and the configuration updates. It builds them from the configurations the app gave,
 * and applies later configurations (cached, default or remote) to them and to the runtimes of the
 * instrumentation.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ServiceProvider implements ServiceProviderInterface {

    private static final String TAG = ServiceProvider.class.getSimpleName();

    @NonNull
    private final Context context;
    @NonNull
    private final String namespace;
    @NonNull
    private final String customerKey;

    // --- Configurations given by the app

    @NonNull
    private NetworkConfiguration networkConfiguration;
    /**
     * This and the neighbouring configuration fields start with the app's values and are
     * overwritten by update whenever a configuration of the same type arrives, so they hold the
     * last one applied, not necessarily the app's.
     */
    @NonNull
    private TrackerConfiguration trackerConfiguration;
    @Nullable
    private EmitterConfiguration emitterConfiguration;
    @Nullable
    private SessionConfiguration sessionConfiguration;
    @Nullable
    private SubjectConfiguration subjectConfiguration;
    /**
     * The app's own traceparent configuration, which the preference rules weigh against a remote
     * one.
     */
    @Nullable
    private TraceparentGenerationConfiguration appTraceparentConfiguration;
    /**
     * The app's configuration objects, applied when the provider was built. They come back in the
     * default bundle; applying them again would undo what the controllers changed meanwhile.
     */
    @NonNull
    private final Set<Configuration> appConfigurations = Collections.newSetFromMap(new IdentityHashMap<Configuration, Boolean>());

    // --- Configuration updates

    @NonNull
    private final CustomEventConfigurationUpdate customEventConfigurationUpdate = new CustomEventConfigurationUpdate();
    /**
     * Each update object keeps the current source configuration of its kind; the apply methods
     * below read it back when they are called with null, so its state outlives any single
     * configuration.
     */
    @NonNull
    private final TraceparentGenerationConfigurationUpdate traceparentGenerationConfigurationUpdate = new TraceparentGenerationConfigurationUpdate();
    @NonNull
    private final NetworkRequestTrackingConfigUpdate networkRequestTrackingConfigUpdate = new NetworkRequestTrackingConfigUpdate();
    @NonNull
    private final DiagnosticInfoConfigUpdate diagnosticInfoConfigUpdate = new DiagnosticInfoConfigUpdate();
    @NonNull
    private final ViewClickConditionalCollectionConfigUpdate viewClickConditionalCollectionConfigUpdate = new ViewClickConditionalCollectionConfigUpdate();

    // --- Live objects

    @NonNull
    private final Emitter emitter;
    @NonNull
    private final Subject subject;
    /**
     * May be null for callers; applySessionConfiguration and SessionControllerImpl treat a missing
     * session as session tracking being off.
     */
    @Nullable
    private final Session session;
    @NonNull
    private final Tracker tracker;

    // --- Controllers

    @NonNull
    private final TrackerControllerImpl trackerController;
    @NonNull
    private final SessionControllerImpl sessionController;
    @NonNull
    private final EmitterControllerImpl emitterController;
    @NonNull
    private final NetworkControllerImpl networkController;
    @NonNull
    private final SubjectControllerImpl subjectController;
    @NonNull
    private final GdprControllerImpl gdprController;
    @NonNull
    private final GlobalContextsControllerImpl globalContextsController;
    @NonNull
    private final CustomEventControllerImpl customEventController;
    @NonNull
    private final TraceparentGenerationControllerImpl traceparentGenerationController;

    // --- Constructor

    /**
     * @param appContext     the application context
     * @param namespace      the tracker namespace
     * @param customerKey    the customer key
     * @param appName        the app name (the app id unless a TrackerConfiguration says otherwise)
     * @param configurations the configurations given by the app
     */
    public ServiceProvider(@NonNull Context appContext,
                           @NonNull String namespace,
                           @NonNull String customerKey,
                           @NonNull String appName,
                           @NonNull List<Configuration> configurations) {
        this.context = appContext;
        this.namespace = namespace;
        this.customerKey = customerKey;
        // Defaults used when the app gives no configuration of that type; the tracker's app id
        // then comes from appName.
        this.networkConfiguration = new NetworkConfiguration();
        this.trackerConfiguration = new TrackerConfiguration(appName);

        // The configurations that build the live objects
        if (configurations != null) {
            // Kept by identity, so update later skips these very objects but still applies an
            // equal copy that arrives in another bundle.
            appConfigurations.addAll(configurations);
            // When several configurations of one type are given, the last one in the list wins.
            for (Configuration configuration : configurations) {
                if (configuration instanceof NetworkConfiguration) {
                    networkConfiguration = (NetworkConfiguration) configuration;
                } else if (configuration instanceof TrackerConfiguration) {
                    trackerConfiguration = (TrackerConfiguration) configuration;
                } else if (configuration instanceof EmitterConfiguration) {
                    emitterConfiguration = (EmitterConfiguration) configuration;
                } else if (configuration instanceof SessionConfiguration) {
                    sessionConfiguration = (SessionConfiguration) configuration;
                } else if (configuration instanceof SubjectConfiguration) {
                    subjectConfiguration = (SubjectConfiguration) configuration;
                } else if (configuration instanceof TraceparentGenerationConfiguration) {
                    appTraceparentConfiguration = (TraceparentGenerationConfiguration) configuration;
                }
            }
        }

        // Order matters: the tracker below takes the emitter, subject and session, so all three
        // must exist first; a null emitter or subject configuration is passed on as it is.
        emitter = new Emitter(context, namespace, networkConfiguration, emitterConfiguration);
        subject = new Subject(context, subjectConfiguration);
        session = makeSession();
        // The app id is that of the last TrackerConfiguration given, or appName when there was
        // none.
        tracker = new Tracker(this, context, namespace, customerKey, trackerConfiguration.getAppId(), emitter, subject, session);

        // The controllers are made after the live objects because each reads them through this
        // provider.
        trackerController = new TrackerControllerImpl(this);
        sessionController = new SessionControllerImpl(this);
        emitterController = new EmitterControllerImpl(this);
        networkController = new NetworkControllerImpl(this);
        subjectController = new SubjectControllerImpl(this);
        gdprController = new GdprControllerImpl(this);
        globalContextsController = new GlobalContextsControllerImpl(this);
        customEventController = new CustomEventControllerImpl(this);
        traceparentGenerationController = new TraceparentGenerationControllerImpl(this);

        // The defaults reach the runtimes first, then the app's configurations replace them.
        applyCustomEventConfiguration(null);
        // Each call with null pushes the update object's current state, here its defaults, so
        // these static settings are overwritten even when the app gives no configuration of that
        // kind.
        applyViewClickConfiguration(null);
        applyNetworkRequestTrackingConfiguration(null);
        applyTraceparentConfiguration(null);
        if (configurations != null) {
            for (Configuration configuration : configurations) {
                // Live-object types pass through applyRuntimeConfiguration without effect, since
                // they were used above; the last TraceparentGenerationConfiguration is
                // appTraceparentConfiguration itself, so it applies without being weighed against
                // anything.
                applyRuntimeConfiguration(configuration);
            }
        }
    }

    @NonNull
    private Session makeSession() {
        // Both timeouts start from the same SessionConfiguration constant in milliseconds and are
        // replaced separately, so a configuration that gives only a foreground timeout keeps the
        // default background one.
        long foregroundTimeout = TimeUnit.SECONDS.toMillis(SessionConfiguration.DEFAULT_TIMEOUT_IN_SEC);
        long backgroundTimeout = TimeUnit.SECONDS.toMillis(SessionConfiguration.DEFAULT_TIMEOUT_IN_SEC);
        if (sessionConfiguration != null) {
            TimeMeasure foreground = sessionConfiguration.getForegroundTimeout();
            TimeMeasure background = sessionConfiguration.getBackgroundTimeout();
            if (foreground != null) {
                foregroundTimeout = foreground.convert(TimeUnit.MILLISECONDS);
            }
            if (background != null) {
                backgroundTimeout = background.convert(TimeUnit.MILLISECONDS);
            }
        }
        Session newSession = new Session(context, foregroundTimeout, backgroundTimeout, namespace);
        // The callback is set only when present, so a new session without one keeps a null
        // callback.
        if (sessionConfiguration != null && sessionConfiguration.getOnSessionUpdate() != null) {
            newSession.setOnSessionUpdate(sessionConfiguration.getOnSessionUpdate());
        }
        return newSession;
    }

    // --- Update

    /**
     * Applies configurations (cached, default or remote) to the live objects and to the runtimes
     * of the instrumentation.
     *
     * @param configurations the configurations to apply
     */
    public void update(@NonNull List<Configuration> configurations) {
        if (configurations == null) {
            return;
        }
        for (Configuration configuration : configurations) {
            if (appConfigurations.contains(configuration)) {
                continue;
            }
            // Each configuration is applied in its own try, so one that throws is logged and the
            // rest of the list still applies.
            try {
                if (configuration instanceof NetworkConfiguration) {
                    applyNetworkConfiguration((NetworkConfiguration) configuration);
                } else if (configuration instanceof TrackerConfiguration) {
                    applyTrackerConfiguration((TrackerConfiguration) configuration);
                } else if (configuration instanceof EmitterConfiguration) {
                    applyEmitterConfiguration((EmitterConfiguration) configuration);
                } else if (configuration instanceof SessionConfiguration) {
                    applySessionConfiguration((SessionConfiguration) configuration);
                } else if (configuration instanceof SubjectConfiguration) {
                    applySubjectConfiguration((SubjectConfiguration) configuration);
                } else {
                    // Every other type goes the runtime path, where types it does not recognise
                    // are ignored without a log.
                    applyRuntimeConfiguration(configuration);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception in applying " + configuration.getClass().getSimpleName() + " :: " + e.getLocalizedMessage(), e);
            }
        }
    }

    private void applyNetworkConfiguration(@NonNull NetworkConfiguration configuration) {
        // Stored even when its endpoint or method is null, in which case the emitter keeps its
        // current ones; the post path and timeout are always passed on as they are.
        networkConfiguration = configuration;
        if (configuration.getEndpoint() != null) {
            emitter.setEndpoint(configuration.getEndpoint());
        }
        if (configuration.getMethod() != null) {
            emitter.setHttpMethod(configuration.getMethod());
        }
        emitter.setCustomPostPath(configuration.getCustomPostPath());
        emitter.setTimeout(configuration.getTimeout());
    }

    private void applyTrackerConfiguration(@NonNull TrackerConfiguration configuration) {
        trackerConfiguration = configuration;
        // A null app id leaves the tracker's current app id in place.
        if (configuration.getAppId() != null) {
            tracker.setAppId(configuration.getAppId());
        }
    }

    private void applyEmitterConfiguration(@NonNull EmitterConfiguration configuration) {
        emitterConfiguration = configuration;
        // Options that can be null keep the emitter's current setting when absent; emit range,
        // byte limits, batching and anonymisation are always overwritten with this configuration's
        // values.
        if (configuration.getBufferOption() != null) {
            emitter.setBufferOption(configuration.getBufferOption());
        }
        emitter.setEmitRange(configuration.getEmitRange());
        emitter.setByteLimitGet(configuration.getByteLimitGet());
        emitter.setByteLimitPost(configuration.getByteLimitPost());
        emitter.setBatchingInterval(configuration.getBatchingInterval());
        emitter.setBatchingEnabled(configuration.getBatchingEnabled());
        if (configuration.getUrgentEvents() != null) {
            emitter.setUrgentEvents(configuration.getUrgentEvents());
        }
        emitter.setServerAnonymisation(configuration.isServerAnonymisation());
        if (configuration.getCustomRetryForStatusCodes() != null) {
            emitter.setCustomRetryForStatusCodes(configuration.getCustomRetryForStatusCodes());
        }
        // A configuration without a callback (such as a remote one) keeps the app's callback.
        if (configuration.getRequestCallback() != null) {
            emitter.setRequestCallback(configuration.getRequestCallback());
        }
    }

    private void applySessionConfiguration(@NonNull SessionConfiguration configuration) {
        sessionConfiguration = configuration;
        // Stored before the null check, so the latest configuration is recorded even when there is
        // no session.
        if (session == null) {
            return;
        }
        // A missing timeout or callback keeps the session's current value; new timeouts take
        // effect from the next tracked event.
        if (configuration.getForegroundTimeout() != null) {
            session.setForegroundTimeout(configuration.getForegroundTimeout().convert(TimeUnit.MILLISECONDS));
        }
        if (configuration.getBackgroundTimeout() != null) {
            session.setBackgroundTimeout(configuration.getBackgroundTimeout().convert(TimeUnit.MILLISECONDS));
        }
        if (configuration.getOnSessionUpdate() != null) {
            session.setOnSessionUpdate(configuration.getOnSessionUpdate());
        }
    }

    private void applySubjectConfiguration(@NonNull SubjectConfiguration configuration) {
        subjectConfiguration = configuration;
        // A configuration without a user id keeps the one set.
        if (configuration.getUserId() != null) {
            subject.setUserId(configuration.getUserId());
        }
    }

    /**
     * The configurations whose state lives in an update object and in the instrumentation.
     */
    private void applyRuntimeConfiguration(@Nullable Configuration configuration) {
        // A null configuration matches none of the instanceof checks and does nothing.
        if (configuration instanceof CustomEventConfiguration) {
            applyCustomEventConfiguration((CustomEventConfiguration) configuration);
        } else if (configuration instanceof ViewClickConditionalCollectionConfiguration) {
            applyViewClickConfiguration((ViewClickConditionalCollectionConfiguration) configuration);
        } else {
            // Like ConfigurationBundle, each of these is checked on its own.
            if (configuration instanceof NetworkRequestTrackingConfiguration) {
                applyNetworkRequestTrackingConfiguration((NetworkRequestTrackingConfiguration) configuration);
            }
            if (configuration instanceof TraceparentGenerationConfiguration) {
                applyTraceparentConfiguration((TraceparentGenerationConfiguration) configuration);
            }
            if (configuration instanceof DiagnosticInfoConfiguration) {
                applyDiagnosticInfoConfiguration((DiagnosticInfoConfiguration) configuration);
            }
        }
    }

    /**
     * The blocklist is read by trackCustomEvent; the navigation views are instrumented only while
     * their custom events can be sent.
     */
    private void applyCustomEventConfiguration(@Nullable CustomEventConfiguration configuration) {
        // A null argument keeps the previous source, so the call only pushes the current state to
        // the instrumentation again.
        if (configuration != null) {
            customEventConfigurationUpdate.sourceConfig = configuration;
        }
        boolean enabled = customEventConfigurationUpdate.isCustomEventTrackingEnabled();
        Set<String> blocklist = customEventConfigurationUpdate.getCustomEventBlockList();
        // With tracking enabled and a blocklist holding only the compose view constant, compose
        // navigation is off and fragment navigation stays on; with tracking disabled, both are off
        // whatever the blocklist holds.
        boolean composeAllowed = enabled && (blocklist == null || !blocklist.contains(TrackerConstants.CONVIVA_COMPOSE_VIEW));
        boolean fragmentAllowed = enabled && (blocklist == null || !blocklist.contains(TrackerConstants.CONVIVA_FRAGMENT_VIEW));
        NavigationInstrumentation.setComposeNavigationEnabled(composeAllowed);
        NavigationInstrumentation.setFragmentNavigationEnabled(fragmentAllowed);
    }

    private void applyViewClickConfiguration(@Nullable ViewClickConditionalCollectionConfiguration configuration) {
        if (configuration != null) {
            viewClickConditionalCollectionConfigUpdate.sourceConfig = configuration;
        }
        ViewInstrumentation.setButtonClickTrackingEnabled(viewClickConditionalCollectionConfigUpdate.isViewClickAutoTracking());
        String blockConditions = viewClickConditionalCollectionConfigUpdate.getCollectBlockConditions();
        // An absent condition string is passed as an empty string rather than null.
        ViewInstrumentation.setCollectBlockConditions(blockConditions == null ? "" : blockConditions);
    }

    private void applyNetworkRequestTrackingConfiguration(@Nullable NetworkRequestTrackingConfiguration configuration) {
        if (configuration != null) {
            networkRequestTrackingConfigUpdate.sourceConfig = configuration;
            networkRequestTrackingConfigUpdate.blockListUpdated = false;
        }
        NetworkRequestTrackingConfigUpdate update = networkRequestTrackingConfigUpdate;
        // Block list, collected attributes and block conditions are pushed only while auto
        // tracking is on, with null values replaced by empty ones.
        if (update.isNetworkRequestAutoTracking()) {
            Set<String> blockList = update.getBlockList();
            NetworkRequestConfig.setBlockList(blockList == null ? new HashSet<String>() : blockList);
            String collectAttr = update.getCollectedAttr();
            NetworkRequestConfig.setCollectAttr(collectAttr == null ? "" : collectAttr);
            String blockConditions = update.getCollectBlockConditions();
            NetworkRequestConfig.setCollectBlockConditions(blockConditions == null ? "" : blockConditions);
        } else {
            // Disabled: every URL is blocked again and nothing is collected.
            NetworkRequestConfig.resetBlockListCollectAttr();
        }
        // The size limits are pushed in both branches, so they hold even while tracking is off.
        NetworkRequestConfig.setMaxQueryParamsLength(update.getMaxQueryParamsLength());
        NetworkRequestConfig.setMaxRequestResponseBodySize(update.getMaxRequestResponseBodySize());
    }

    /**
     * Weighs the incoming configuration against the app's own one:
     * <ul>
     * <li>the app's configuration alone (or no app configuration) applies as it is;</li>
     * <li>an app configuration with force set (preference APP) wins over any remote one;</li>
     * <li>otherwise the remote preference decides: APP keeps the app's configuration, REMOTE takes
     * the remote one, MERGE takes the union of both target URL sets and is enabled only when both
     * are.</li>
     * </ul>
     * The result goes to the update object (read by the controller) and to NetworkRequestConfig.
     */
    private void applyTraceparentConfiguration(@Nullable TraceparentGenerationConfiguration configuration) {
        TraceparentGenerationConfigurationUpdate update = traceparentGenerationConfigurationUpdate;
        TraceparentGenerationConfiguration appConfig = appTraceparentConfiguration;
        TraceparentGenerationConfiguration source;
        boolean enabled;
        Set<String> targetUrls = new HashSet<>();
        boolean merged = false;

        // null means re-apply: the source chosen last time, or the app's configuration before any
        // source was chosen.
        if (configuration == null) {
            source = update.sourceConfig != null ? update.sourceConfig : appConfig;
        } else {
            source = configuration;
        }

        if (source == null) {
            // Nothing given yet: the update's own defaults.
            enabled = update.enabled;
            targetUrls.addAll(update.targetUrl);
        } else if (source == appConfig || appConfig == null) {
            enabled = source.getEnabled();
            addAll(targetUrls, source.getTargetUrl());
        } else if (appConfig.getForceApply()
                || source.getPreference() == TrackerConstants.ConfigPreference.APP) {
            // source becomes the app's configuration, so the update records the app's force flag
            // and preference below.
            source = appConfig;
            enabled = appConfig.getEnabled();
            addAll(targetUrls, appConfig.getTargetUrl());
        } else if (source.getPreference() == TrackerConstants.ConfigPreference.REMOTE) {
            enabled = source.getEnabled();
            addAll(targetUrls, source.getTargetUrl());
        } else {
            // Example: app enabled with targets {a}, remote MERGE enabled with {b}, gives enabled
            // true and targets {a, b}; if either is disabled the result is disabled, though the
            // union is still stored.
            merged = true;
            enabled = source.getEnabled() && appConfig.getEnabled();
            addAll(targetUrls, appConfig.getTargetUrl());
            addAll(targetUrls, source.getTargetUrl());
        }

        // With no source the update keeps its previous force and preference fields.
        if (source != null) {
            // Because the chosen source is stored, a later call with null repeats the same choice;
            // for MERGE the stored source is the remote one, so the union is rebuilt from both.
            update.sourceConfig = source;
            update.forceApply = source.getForceApply();
            update.preference = merged ? TrackerConstants.ConfigPreference.MERGE : source.getPreference();
        }
        update.enabled = enabled;
        update.targetUrl = targetUrls;
        // The merged values are not those of the source, so the update's own fields are read.
        update.enabledUpdated = merged;
        update.targetUrlsUpdated = merged;

        // An enabled configuration with no usable URL resets the target URLs just as a disabled
        // one does.
        if (enabled && !targetUrls.isEmpty()) {
            NetworkRequestConfig.setTraceparentTargetUrls(targetUrls);
        } else {
            NetworkRequestConfig.resetTraceparentTargetUrls();
        }
    }

    private static void addAll(@NonNull Set<String> target, @Nullable Set<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Null, empty and the literal text "null" are dropped, so a blank value adds no
            // target.
            if (url != null && !url.isEmpty() && !"null".equals(url)) {
                target.add(url);
            }
        }
    }

    private void applyDiagnosticInfoConfiguration(@NonNull DiagnosticInfoConfiguration configuration) {
        // The limiter comes from getInstance, so this changes the diagnostic event limits for
        // every caller that uses it.
        diagnosticInfoConfigUpdate.sourceConfig = configuration;
        DiagnosticInfo.EventLimiter.getInstance().setDiagnosticInfo(
                diagnosticInfoConfigUpdate.isEnabled(),
                diagnosticInfoConfigUpdate.getLimitPerMinute());
    }

    // --- Shutdown

    /**
     * Stops the tracker: its automatic tracking and its emitter (Tracker.close shuts the emitter
     * down).
     */
    public void shutdown() {
        try {
            // The emitter is shut down directly only when closing the tracker throws, so on the
            // normal path it is not shut down a second time.
            tracker.close();
        } catch (Exception e) {
            Logger.e(TAG, "Exception in closing the tracker :: " + e.getLocalizedMessage());
            try {
                emitter.shutdown();
            } catch (Exception ex) {
                Logger.e(TAG, "Exception in shutting the emitter down :: " + ex.getLocalizedMessage());
            }
        }
    }

    // --- Getters

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public String getNamespace() {
        return namespace;
    }

    @NonNull
    public String getCustomerKey() {
        return customerKey;
    }

    @NonNull
    @Override
    public Tracker getTracker() {
        return tracker;
    }

    @NonNull
    @Override
    public Emitter getEmitter() {
        return emitter;
    }

    @NonNull
    @Override
    public Subject getSubject() {
        return subject;
    }

    @Nullable
    public Session getSession() {
        return session;
    }

    @NonNull
    @Override
    public TrackerControllerImpl getTrackerController() {
        return trackerController;
    }

    @NonNull
    public SessionControllerImpl getSessionController() {
        return sessionController;
    }

    @NonNull
    public EmitterControllerImpl getEmitterController() {
        return emitterController;
    }

    @NonNull
    public NetworkControllerImpl getNetworkController() {
        return networkController;
    }

    @NonNull
    public SubjectControllerImpl getSubjectController() {
        return subjectController;
    }

    @NonNull
    public GdprControllerImpl getGdprController() {
        return gdprController;
    }

    @NonNull
    public GlobalContextsControllerImpl getGlobalContextsController() {
        return globalContextsController;
    }

    @NonNull
    @Override
    public CustomEventControllerImpl getCustomEventController() {
        return customEventController;
    }

    @NonNull
    public TraceparentGenerationControllerImpl getTraceparentGenerationController() {
        return traceparentGenerationController;
    }

    @NonNull
    @Override
    public CustomEventConfigurationUpdate getCustomEventConfigurationUpdate() {
        // Shared with the controllers, which read the state that the apply methods leave here.
        return customEventConfigurationUpdate;
    }

    @NonNull
    @Override
    public TraceparentGenerationConfigurationUpdate getTraceparentGenerationConfigurationUpdate() {
        return traceparentGenerationConfigurationUpdate;
    }
}
