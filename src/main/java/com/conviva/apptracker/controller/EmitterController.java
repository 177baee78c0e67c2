package com.conviva.apptracker.controller;

import com.conviva.apptracker.internal.emitter.EmitterConfigurationInterface;

/**
 * This class is used to read and change the emitter settings of a tracker.
 */
public interface EmitterController extends EmitterConfigurationInterface {
}
