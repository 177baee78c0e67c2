package com.conviva.apptracker.internal;

import android.app.Application;
import android.content.Context;

public final class Contexts {

    /**
     * Gets the Application object of the given context
     *
     * @param context Any context, base/application/activity
     * @return The current Application context associated to the App
     * @throws IllegalStateException If an Application object could not be found.
     */
    public static Application getApplication(Context context) throws IllegalStateException {
        // An Application is returned as it is; otherwise its application context is tried, and
        // anything else throws.
        if (context instanceof Application) {
            return (Application) context;
        } else if (context.getApplicationContext() instanceof Application) {
            return (Application) context.getApplicationContext();
        } else {
            throw new IllegalStateException("Could not find an Application in the given context: " + context);
        }
    }

    /**
     * Static helpers only.
     */
    private Contexts() {
        // No-op
    }
}
