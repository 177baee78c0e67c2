// Stand-in for androidx.navigation.NavController from the androidx.navigation library, which is served
// only as an AAR that Maven cannot put on a class path. Only the members the SDK calls are here, plus
// navigate(NavDestination, Bundle) so a host (an app or a test) can change destination and so run the
// listeners.
package androidx.navigation;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Manages app navigation and tells listeners when the current destination changes. */
public class NavController {

    @NonNull
    private final List<OnDestinationChangedListener> onDestinationChangedListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private NavDestination currentDestination;
    @Nullable
    private Bundle currentArguments;

    /**
     * Listener for when the destination changes. A Java interface with one method, so Kotlin callers
     * can pass a lambda.
     */
    public interface OnDestinationChangedListener {
        void onDestinationChanged(@NonNull NavController controller,
                                  @NonNull NavDestination destination,
                                  @Nullable Bundle arguments);
    }

    /**
     * Adds a listener. When there is a current destination, the listener hears it at once.
     */
    public void addOnDestinationChangedListener(@NonNull OnDestinationChangedListener listener) {
        onDestinationChangedListeners.add(listener);
        NavDestination destination = currentDestination;
        if (destination != null) {
            listener.onDestinationChanged(this, destination, currentArguments);
        }
    }

    /** Makes the destination current and tells every listener. */
    public void navigate(@NonNull NavDestination destination, @Nullable Bundle args) {
        // Only the current destination and arguments are kept. The library's NavController also
        // keeps a back stack that navigating pushes onto, so this stub can't return to earlier
        // destinations.
        currentDestination = destination;
        currentArguments = args;
        for (OnDestinationChangedListener listener : onDestinationChangedListeners) {
            listener.onDestinationChanged(this, destination, args);
        }
    }

    /** Same as navigate(destination, null). */
    public void navigate(@NonNull NavDestination destination) {
        navigate(destination, null);
    }
}
