/*
 * Hooks Jetpack Navigation so that Compose destination changes and fragment visibility hints reach
 * a single registered NavigationCallbacks. instrument attaches a listener to a NavController, and
 * each change to a "composable" destination is turned into a concrete route for
 * onDestinationChanged. To build the route, the code first calls getRoute on the destination by
 * reflection and fills "{key}" placeholders from the arguments. If that gives nothing, it falls
 * back to displayName or label. The flags and the callback live in the companion object and are
 * shared process-wide; events are dropped while a flag is off or no callback is set.
 */
package com.conviva.instrumentation.tracker

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.navigation.NavController
import androidx.navigation.NavDestination

import com.conviva.apptracker.ConvivaAppAnalytics
import com.conviva.apptracker.internal.tracker.Logger

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

class NavigationInstrumentation {

    companion object {
        val TAG = NavigationInstrumentation::class.java.simpleName
        /**
         * Holds only one receiver; a later setNavigationCallbacks call replaces the earlier one.
         */
        private var navigationCallbacks: NavigationCallbacks? = null

        private var composeNavigationEnabled = AtomicBoolean(false)
        private var fragmentNavigationEnabled = AtomicBoolean(false)

        @JvmStatic
        fun setComposeNavigationEnabled(enabled: Boolean) {
            composeNavigationEnabled.set(enabled)
        }

        @JvmStatic
        fun setFragmentNavigationEnabled(enabled: Boolean) {
            fragmentNavigationEnabled.set(enabled)
        }

        @JvmStatic
        fun isFragmentNavigationEnabled(): Boolean {
            return fragmentNavigationEnabled.get()
        }

        @JvmStatic
        @SuppressLint("RestrictedApi")
        fun instrument(navController: Any?) {
            try {
                if (ConvivaAppAnalytics.isTrackingEnabled()) {
                    if (navController is NavController) {
                        navController.addOnDestinationChangedListener { _, destination, arguments ->
                            if (composeNavigationEnabled.get()) {
                                if ("composable" == destination.navigatorName) {
                                    val route = getRoute(destination, arguments)
                                    // Null or empty routes are skipped, which is what makes the
                                    // following !! hold.
                                    if (route.isNullOrEmpty().not()) {
                                        navigationCallbacks?.onDestinationChanged(route!!)
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in instrument :: ${e.localizedMessage}")
            }

        }

        @SuppressLint("RestrictedApi")
        private fun getRoute(destination: NavDestination?, args: Bundle?): String? {
            var route: String? = null
            try {
                route = destination?.let {
                    getAbsoluteRoute(getRouteFromMethod(it), args)
                }
                if (route.isNullOrEmpty()) {
                    route = try {
                        destination?.displayName
                    } catch (ex: Exception) {
                        Logger.e(EventBroadcaster.TAG, "Exception in getRoute getAbsoluteRoute :: ${ex.localizedMessage}")
                        destination?.label.toString()
                    }
                }
            } catch (ex: Exception) {
                Logger.e(EventBroadcaster.TAG, "Exception in getRoute :: ${ex.localizedMessage}")
            }
            return route
        }

        /**
         * Only segments that are wholly "{key}" are filled, and only from string arguments. For
         * example, "profile/{userId}" with userId = "42" becomes "profile/42". A segment like
         * "item?id={id}" is left as is, and a missing argument leaves its placeholder in place.
         */
        private fun getAbsoluteRoute(route: String?, args: Bundle?): String? {
            var absoluteRoute = route
            try {
                route?.let { strRoute ->
                    val routeSegments = strRoute.split("/")
                    routeSegments.forEach { segment ->
                        if (segment.startsWith("{").and(segment.endsWith("}"))) {
                            val key = segment.replace("{", "").replace("}", "")
                            args?.getString(key)?.let { value ->
                                absoluteRoute = absoluteRoute?.replace("{$key}", value)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in getAbsoluteRoute :: ${e.localizedMessage}")
            }
            return absoluteRoute
        }

        @JvmStatic
        fun setNavigationCallbacks(callback: NavigationCallbacks) {
            this.navigationCallbacks = callback
        }

        @JvmStatic
        fun setUserVisibleHint(fragment: Any?, isVisible: Boolean) {
            // Forwarded only while tracking and fragment navigation are both enabled.
            if (ConvivaAppAnalytics.isTrackingEnabled()) {
                if (fragmentNavigationEnabled.get()) {
                    navigationCallbacks?.onUserVisibleHint(fragment, isVisible)
                }
            }
        }

        @JvmStatic
        private fun getRouteFromMethod(instance: Any?): String? {
            val name = "getRoute"
            var value: String? = null
            try {
                if (instance != null) {
                    val getRouteMethod: Method = instance::class.java.getMethod(name)
                    val result = getRouteMethod.invoke(instance)
                    value = result?.toString()
                }
            } catch (exception: Exception) {
                Logger.e(TAG, "Exception in getRouteFromMethod :: ${exception.localizedMessage}")
            }
            return value
        }
    }

    interface NavigationCallbacks {
        fun onDestinationChanged(route: String)
        fun onUserVisibleHint(fragment: Any?, isVisible: Boolean)
    }
}
