/*
 * Holds the service provider passed in at construction; the field is final, so an instance keeps
 * one provider for life.
 */
package com.conviva.apptracker.internal;

import androidx.annotation.NonNull;

import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;

public class Controller {

    public final ServiceProviderInterface serviceProvider;

    // --- Constructor

    public Controller(@NonNull ServiceProviderInterface serviceProvider) {
        this.serviceProvider = serviceProvider;
    }
}
