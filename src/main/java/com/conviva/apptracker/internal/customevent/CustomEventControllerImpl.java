/*
 * Serves the custom event blocklist through the public controller API. It reads the blocklist from
 * the service provider's CustomEventConfigurationUpdate at call time, so the result follows
 * whichever source configuration that update object currently points at.
 */
package com.conviva.apptracker.internal.customevent;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.CustomEventController;
import com.conviva.apptracker.internal.Controller;
import com.conviva.apptracker.internal.tracker.ServiceProviderInterface;

import java.util.Set;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CustomEventControllerImpl extends Controller implements CustomEventController {

    public CustomEventControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Retrieves the current Custom Event Blocklist.
     *
     * @return A set of event names that are blocked from being sent.
     */
    @Override
    public Set<String> getCustomEventBlockList() {
        return this.getDirtyConfig().getCustomEventBlockList();
    }

    /**
     * Looked up from the provider on every call rather than kept in a field, so this controller
     * holds no configuration state of its own.
     */
    private CustomEventConfigurationUpdate getDirtyConfig() {
        return serviceProvider.getCustomEventConfigurationUpdate();
    }

}
