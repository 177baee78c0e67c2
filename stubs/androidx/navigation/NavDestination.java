// Stand-in for androidx.navigation.NavDestination from the androidx.navigation library, which is served
// only as an AAR that Maven cannot put on a class path. Only the members the SDK calls are here; a host
// (an app or a test) describes a destination through the constructor.
package androidx.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** One node of a navigation graph. */
public class NavDestination {

    @NonNull
    private final String navigatorName;
    @Nullable
    private final String route;

    /**
     * @param navigatorName name of the navigator that handles this destination, e.g. "composable"
     *                      or "fragment".
     * @param route         route of the destination (may hold "{arg}" placeholders).
     */
    public NavDestination(@NonNull String navigatorName, @Nullable String route) {
        this.navigatorName = navigatorName;
        this.route = route;
    }

    @NonNull
    public String getNavigatorName() {
        return navigatorName;
    }

    /** @return a name for this destination for display: its route, else its navigator name. */
    @NonNull
    public String getDisplayName() {
        // Returns the route, else the navigator name. The library's NavDestination builds its
        // display name from the destination's id instead.
        return route != null ? route : navigatorName;
    }

    /** @return null: this stand-in's destinations have no label. */
    @Nullable
    public CharSequence getLabel() {
        return null;
    }

    /** Found by reflection by NavigationInstrumentation, so it must stay public and take no argument. */
    @Nullable
    public String getRoute() {
        return route;
    }
}
