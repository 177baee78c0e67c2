package com.conviva.apptracker.controller;

import com.conviva.apptracker.internal.customevent.CustomEventConfigurationInterface;

/**
 * This class is used to read the custom event settings (the blocklist) of a tracker.
 */
public interface CustomEventController extends CustomEventConfigurationInterface {
}
