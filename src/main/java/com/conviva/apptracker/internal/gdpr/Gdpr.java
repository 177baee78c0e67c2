/*
 * Holds one fixed set of GDPR values and turns them into the self-describing GDPR context. All
 * fields are final and are set only in the constructor, so an instance never changes after it is
 * built. The getters exist to satisfy GdprConfigurationInterface. They are how GdprControllerImpl
 * reads the tracker's current instance. getContext builds a new map on every call, so callers
 * can't change the instance through the returned context.
 */
package com.conviva.apptracker.internal.gdpr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.internal.constants.TrackerConstants;
import com.conviva.apptracker.payload.SelfDescribingJson;
import com.conviva.apptracker.util.Basis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The GDPR basis for processing of the tracked events, sent as the GDPR context when enabled.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Gdpr implements GdprConfigurationInterface {

    @NonNull
    public final Basis basisForProcessing;
    @Nullable
    public final String documentId;
    @Nullable
    public final String documentVersion;
    @Nullable
    public final String documentDescription;

    /**
     * No argument is checked. basisForProcessing must not be null, because getContext calls name()
     * on it.
     */
    public Gdpr(@NonNull Basis basisForProcessing,
                @Nullable String documentId,
                @Nullable String documentVersion,
                @Nullable String documentDescription) {
        this.basisForProcessing = basisForProcessing;
        this.documentId = documentId;
        this.documentVersion = documentVersion;
        this.documentDescription = documentDescription;
    }

    // --- Properties

    @NonNull
    @Override
    public Basis getBasisForProcessing() {
        return basisForProcessing;
    }

    @Nullable
    @Override
    public String getDocumentId() {
        return documentId;
    }

    @Nullable
    @Override
    public String getDocumentVersion() {
        return documentVersion;
    }

    @Nullable
    @Override
    public String getDocumentDescription() {
        return documentDescription;
    }

    // --- Context

    /**
     * @return the GDPR context (schema {@link TrackerConstants#SCHEMA_GDPR}); the basis is sent
     * in lower case, and document fields that are null are left out.
     */
    @NonNull
    public SelfDescribingJson getContext() {
        Map<String, Object> map = new HashMap<>();
        // Locale.US keeps the lower-casing independent of the device language, which could
        // otherwise change letters such as 'I'. A constant named CONSENT would be sent as
        // "consent".
        map.put("basisForProcessing", basisForProcessing.name().toLowerCase(Locale.US));
        if (documentId != null) {
            map.put("documentId", documentId);
        }
        if (documentVersion != null) {
            map.put("documentVersion", documentVersion);
        }
        if (documentDescription != null) {
            map.put("documentDescription", documentDescription);
        }
        // Every call returns a new object built from a new map, so it always reflects these final
        // fields.
        return new SelfDescribingJson(TrackerConstants.SCHEMA_GDPR, map);
    }
}
