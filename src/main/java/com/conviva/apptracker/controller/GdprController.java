package com.conviva.apptracker.controller;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.gdpr.GdprConfigurationInterface;
import com.conviva.apptracker.util.Basis;

/**
 * This class is responsible for setting the GDPR basis for processing of all emitted events.
 */
public interface GdprController extends GdprConfigurationInterface {

    /**
     * Resets the GDPR basis for data processing.
     *
     * @param basis describes the reason for data processing.
     * @param documentIdString identifies the document according to which data processing is carried.
     * @param version describes the document version.
     * @param documentDescription describes the document.
     */
    void reset(@NonNull Basis basis, @NonNull String documentIdString,
               @NonNull String version, @NonNull String documentDescription);

    /**
     * Check whether gdpr context gets sent with every event
     *
     * @return true if GDPR context gets sent with every event
     */
    boolean isEnabled();

    /**
     * Enable the sending of gdpr context to every new
     * event. Includes the GDPR configuration context data.
     *
     * @return true if enabling is successful else false
     */
    boolean enable();

    /**
     * Disable the sending of gdpr context to every new event.
     */
    void disable();
}
