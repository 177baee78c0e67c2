/*
 * Lets the public subject controller read and change the user id. Every call goes through the
 * service provider to the Subject it returns at that moment.
 */
package com.conviva.apptracker.internal.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.conviva.apptracker.controller.SubjectController;
import com.conviva.apptracker.internal.Controller;

/**
 * An implementation of {@link SubjectController} over the tracker's subject.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SubjectControllerImpl extends Controller implements SubjectController {

    public SubjectControllerImpl(@NonNull ServiceProviderInterface serviceProvider) {
        super(serviceProvider);
    }

    // --- Properties

    @Nullable
    @Override
    public String getUserId() {
        return getSubject().getUserId();
    }

    @Override
    public void setUserId(@Nullable String userId) {
        getSubject().setUserId(userId);
    }

    // --- Private

    @NonNull
    private Subject getSubject() {
        // The subject is fetched again on each call rather than cached, so this controller always
        // works on the subject the provider currently returns.
        return serviceProvider.getSubject();
    }
}
