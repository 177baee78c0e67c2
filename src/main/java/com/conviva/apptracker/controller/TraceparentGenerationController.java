package com.conviva.apptracker.controller;

import com.conviva.apptracker.internal.traceparent.TraceparentGenerationConfigurationInterface;

/**
 * This class is used to read the traceparent header generation settings of a tracker.
 */
public interface TraceparentGenerationController extends TraceparentGenerationConfigurationInterface {
}
