package com.conviva.apptracker.internal.gdpr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.conviva.apptracker.util.Basis;

/**
 * The GDPR values sent with the GDPR context: the basis for processing and the document that
 * describes it.
 */
public interface GdprConfigurationInterface {

    /**
     * @return the basis for processing the personal data.
     */
    @NonNull
    Basis getBasisForProcessing();

    /**
     * @return the id of the document, or null if none was given.
     */
    @Nullable
    String getDocumentId();

    /**
     * @return the version of the document, or null if none was given.
     */
    @Nullable
    String getDocumentVersion();

    /**
     * @return the description of the document, or null if none was given.
     */
    @Nullable
    String getDocumentDescription();
}
