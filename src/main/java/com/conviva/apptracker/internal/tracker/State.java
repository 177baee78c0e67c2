/*
 * An empty marker interface that declares no methods or constants.
 */
package com.conviva.apptracker.internal.tracker;

public interface State {}
