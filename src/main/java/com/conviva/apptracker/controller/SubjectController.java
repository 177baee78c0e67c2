package com.conviva.apptracker.controller;

import com.conviva.apptracker.internal.tracker.SubjectConfigurationInterface;

/**
 * This class is used to read and change the subject (user) attributes attached to the tracked events.
 */
public interface SubjectController extends SubjectConfigurationInterface {
}
