package com.conviva.apptracker.controller;

import com.conviva.apptracker.internal.session.SessionConfigurationInterface;

/**
 * This class is used to read and change the session settings (timeouts and update callback) of a tracker.
 */
public interface SessionController extends SessionConfigurationInterface {
}
