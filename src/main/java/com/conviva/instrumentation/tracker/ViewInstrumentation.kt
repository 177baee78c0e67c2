/*
 * Reports view clicks as "conviva_click" events posted through NotificationCenter. Each click
 * passes three gates: the global analytics switch, a local button-click switch, and collect/block
 * conditions inherited from AbstractConditionalCollectionConfig. onClick builds attributes from an
 * Android View, while wrappedOnClick wraps a click lambda and reports only its label. Both paths
 * run isAllowedToTrack before sendViewClickNotification turns the attributes into a JSON event.
 * resetViewTracking sets the switch back to true and calls clearCache.
 */
package com.conviva.instrumentation.tracker

import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.conviva.apptracker.ConvivaAppAnalytics
import com.conviva.apptracker.event.UnStructured
import com.conviva.apptracker.internal.tracker.Logger
import com.conviva.apptracker.internal.utils.NotificationCenter
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class ViewInstrumentation {
  companion object : AbstractConditionalCollectionConfig() {
    val TAG = ViewInstrumentation::class.java.simpleName
    /**
     * Starts true and is shared by every caller; resetViewTracking sets it back to true.
     */
    private val buttonClickTrackingEnabled = AtomicBoolean(true)


    @JvmStatic
    fun setButtonClickTrackingEnabled(enabled: Boolean) {
      buttonClickTrackingEnabled.set(enabled)
    }

    @JvmStatic
    fun isButtonClickTrackingEnabled(): Boolean {
      return buttonClickTrackingEnabled.get()
    }

    @JvmStatic
    override fun setCollectBlockConditions(attr: String) {
      super.setCollectBlockConditions(attr)
    }

    @JvmStatic
    fun resetViewTracking() {
      buttonClickTrackingEnabled.set(true)
      clearCache()
    }

    // Method to handle the click event
    @JvmStatic
    fun onClick(view: View) {
      try {
        // If tracking or button click tracking is disabled, return
        if (!ConvivaAppAnalytics.isTrackingEnabled() || !buttonClickTrackingEnabled.get()) {
          return
        }

        // Uses the runtime class, so a subclass such as MaterialButton reports its own simple
        // name.
        val elementType = view::class.java.simpleName
        // View.NO_ID is -1, so a view without an id reports "-1".
        val elementId = view.id.toString()
        var elementName = ""
        try {
          // Ids with no resource entry throw here, and elementName then stays "".
          elementName = view.resources.getResourceEntryName(view.id)
        } catch (e: Resources.NotFoundException) {
          Logger.e(TAG, "Name not found for view id: $elementId")
        }
        var elementText = ""

        // EditText extends TextView, so its empty branch must come before the TextView branch or
        // typed input would be captured. Button would also match TextView and gets the same
        // 1024-character truncation either way.
        when (view) {
          is Button -> {
            elementText = Utils.truncateString(view.text.toString(), 1024)
          }

          is EditText -> {}

          is TextView -> {
            elementText = Utils.truncateString(view.text.toString(), 1024)
          }
        }

        // Keeps empty strings so condition matching sees all four keys. The dataMap built below
        // drops empty values before sending.
        val extras = HashMap<String, Any>()
        extras["elementType"] = elementType
        extras["elementName"] = elementName
        extras["elementId"] = elementId
        extras["elementText"] = elementText

        if (!isAllowedToTrack(extras)) {
          return
        }

        val dataMap = HashMap<String, String>()
        try {
          if (!TextUtils.isEmpty(elementType)) {
            dataMap["elementType"] = elementType
          }

          if (!TextUtils.isEmpty(elementId)) {
            dataMap["elementId"] = elementId
          }

          if (!TextUtils.isEmpty(elementName)) {
            dataMap["elementName"] = elementName
          }

          if (!TextUtils.isEmpty(elementText)) {
            dataMap["elementText"] = elementText
          }
        } catch (e: Exception) {
          Logger.e(TAG, "Exception in onClick HashMap :: ${e.localizedMessage}")
        }

        sendViewClickNotification(dataMap)
      } catch (e: Exception) {
        Logger.e(TAG, "Exception in onClick sendBroadCast :: ${e.localizedMessage}")
      }
    }


    @JvmStatic
    fun wrappedOnClick(label: String?, onClick: () -> Unit): (() -> Unit) {
      return {
        // The wrapped click runs first and outside the try, so its own exceptions still propagate.
        // A null label sends nothing.
        onClick()
        try {
          label?.let {
            val dataMap = mapOf(
              "elementText" to it
            )

            if (ConvivaAppAnalytics.isTrackingEnabled() && buttonClickTrackingEnabled.get() && isAllowedToTrack(dataMap)) {
              sendViewClickNotification(dataMap)
            }
          }
        } catch (e: Exception) {
          Logger.e(TAG, "Exception in wrappedOnClick :: ${e.localizedMessage}")
        }
      }
    }

    @JvmStatic
    fun isAllowedToTrack(extras: Map<String, Any>): Boolean {
      val isViewTrackingAllowedMatchingConditionsPair = extractMatchingOptionalConditions(extras)
      // A true flag paired with empty BlockConditions blocks every click, before any matching is
      // done.
      if (isViewTrackingAllowedMatchingConditionsPair.first
        && isViewTrackingAllowedMatchingConditionsPair.second is Utils.BlockConditions
        && isViewTrackingAllowedMatchingConditionsPair.second.length() == 0) {
        return false
      }

      val matchingConditions = isViewTrackingAllowedMatchingConditionsPair.second
      val isMatchingConditions = Utils.isMatchingConditions(extras, matchingConditions)

      // CollectConditions allow only matching clicks, and BlockConditions refuse matching ones.
      // For example, a click that matches block conditions returns false; one that matches neither
      // kind of condition returns true.
      if (matchingConditions is Utils.CollectConditions && !isMatchingConditions) {
        Logger.d(TAG, "Post collectConditions, Blocked : ${extras["elementType"]}")
        return false
      } else if (matchingConditions is Utils.BlockConditions && isMatchingConditions) {
        Logger.d(TAG, "Post blockConditions, Blocked : ${extras["elementType"]}")
        return false
      }

      return true
    }

    internal fun sendViewClickNotification(dataMap: Map<String, Any>) {
      // The map's values become the JSON payload of an UnStructured event; the same name is used
      // as the notification key.
      val event = UnStructured("conviva_click", JSONObject(dataMap).toString())
      NotificationCenter.postNotification("conviva_click", mapOf("event" to event))
    }
  }
}
