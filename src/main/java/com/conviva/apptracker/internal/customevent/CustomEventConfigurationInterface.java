/*
 * Declares one accessor that returns the set of blocked custom event names.
 */
package com.conviva.apptracker.internal.customevent;

import java.util.Set;

public interface CustomEventConfigurationInterface {
    Set<String> getCustomEventBlockList();
}
