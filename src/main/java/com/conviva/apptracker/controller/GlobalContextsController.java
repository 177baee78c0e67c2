package com.conviva.apptracker.controller;

import com.conviva.apptracker.internal.globalcontexts.GlobalContextsConfigurationInterface;

/**
 * This class is used to add and remove the global contexts attached to every tracked event.
 */
public interface GlobalContextsController extends GlobalContextsConfigurationInterface {
}
