/*
 * Gives callers access to the tracker's GDPR state. reset, enable and disable are passed on to the
 * tracker. The property getters read the tracker's current Gdpr object at each call rather than
 * keeping one. The tracker may hold no Gdpr object, so every getter checks for null before it
 * reads a field. There is no state here apart from the service provider.
 */
package com.conviva.apptracker.internal.gdpr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.GdprController;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;
import com.conviva.apptracker.internal.tracker.Tracker;
import com.conviva.apptracker.util.Basis;

/**
 * An implementation of {@link GdprController} over the tracker's GDPR context. The getters
 * return null while no GDPR context is set.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GdprControllerImpl extends Controller implements GdprController {

    public GdprControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    // --- Methods

    @Override
    public void reset(@NonNull Basis basis, @NonNull String documentIdString,
                      @NonNull String version, @NonNull String documentDescription) {
        getTracker().setGdprContext(basis, documentIdString, version, documentDescription);
    }

    @Override
    public boolean isEnabled() {
        // Reports the tracker's flag, which is separate from whether a Gdpr object is present.
        return getTracker().isGdprEnabled();
    }

    @Override
    public boolean enable() {
        // The boolean is whatever the tracker's enableGdprContext returns. Nothing is checked
        // here.
        return getTracker().enableGdprContext();
    }

    @Override
    public void disable() {
        getTracker().disableGdprContext();
    }

    // --- Properties

    @Nullable
    @Override
    public Basis getBasisForProcessing() {
        // Each getter reads the Gdpr object into a local once. The null check and the field read
        // then use the same instance, even if the tracker replaces it between the two.
        Gdpr gdpr = getTracker().getGdprContext();
        return gdpr == null ? null : gdpr.getBasisForProcessing();
    }

    @Nullable
    @Override
    public String getDocumentId() {
        Gdpr gdpr = getTracker().getGdprContext();
        return gdpr == null ? null : gdpr.getDocumentId();
    }

    @Nullable
    @Override
    public String getDocumentVersion() {
        Gdpr gdpr = getTracker().getGdprContext();
        return gdpr == null ? null : gdpr.getDocumentVersion();
    }

    @Nullable
    @Override
    public String getDocumentDescription() {
        Gdpr gdpr = getTracker().getGdprContext();
        return gdpr == null ? null : gdpr.getDocumentDescription();
    }

    // --- Private

    @NonNull
    private Tracker getTracker() {
        // Looked up at each call rather than stored, so no tracker reference of its own is held
        // here.
        return serviceProvider.getTracker();
    }
}
