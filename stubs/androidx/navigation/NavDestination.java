// Stand-in for androidx.navigation.NavDestination from the androidx.navigation library, which is served
// only as an AAR that Maven cannot put on a class path. Only the members the SDK calls are here, plus
// setters so a host (an app or a test) can describe a destination.
package androidx.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** One node of a navigation graph. */
public class NavDestination {

    @NonNull
    private final String navigatorName;
    @Nullable
    private CharSequence label;
    @Nullable
    private String route;

    /**
     * @param navigatorName name of the navigator that handles this destination, e.g. "composable"
     *                      or "fragment".
     */
    public NavDestination(@NonNull String navigatorName) {
        this.navigatorName = navigatorName;
    }

    /** @param navigatorName name of the navigator; route of the destination (may hold "{arg}" placeholders). */
    public NavDestination(@NonNull String navigatorName, @Nullable String route) {
        this(navigatorName);
        this.route = route;
    }

    @NonNull
    public String getNavigatorName() {
        return navigatorName;
    }

    /** @return a name for this destination for display: its route, else its label, else its navigator name. */
    @NonNull
    public String getDisplayName() {
        if (route != null) {
            return route;
        }
        if (label != null) {
            return label.toString();
        }
        return navigatorName;
    }

    @Nullable
    public CharSequence getLabel() {
        return label;
    }

    public void setLabel(@Nullable CharSequence label) {
        this.label = label;
    }

    /** Found by reflection by NavigationInstrumentation, so it must stay public and take no argument. */
    @Nullable
    public String getRoute() {
        return route;
    }

    public void setRoute(@Nullable String route) {
        this.route = route;
    }
}
