/*
 * Declares the contract for condition matching: conditions are loaded from a JSON string and
 * checked per set by key and constant or by map. extractMatchingOptionalConditions combines the
 * two sets with caching, and clearCache resets everything.
 */
package com.conviva.instrumentation.tracker

import android.util.Pair
import org.json.JSONObject

interface ConditionalCollectionConfig {
    fun setCollectBlockConditions(attr: String)

    fun isPatternInCollectConditions(key: String, constant: String): Pair<Boolean, JSONObject>

    fun isPatternInBlockConditions(key: String, constant: String): Pair<Boolean, JSONObject>

    fun extractMatchingOptionalConditions(key: String, constant: String): Pair<Boolean, JSONObject>

    fun clearCache()

    fun isPatternInCollectConditions(map: Map<String, Any>): Pair<Boolean, JSONObject>

    fun isPatternInBlockConditions(map: Map<String, Any>): Pair<Boolean, JSONObject>

    fun extractMatchingOptionalConditions(map: Map<String, Any>): Pair<Boolean, JSONObject>
}
