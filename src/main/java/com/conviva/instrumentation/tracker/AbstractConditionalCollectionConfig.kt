/*
 * Decides whether network data matches remotely configured collect or block conditions, and caches
 * each decision. setCollectBlockConditions parses a JSON string into two pattern sets held behind
 * atomic references. The isPatternIn methods test a key and constant, or a map, against one set
 * through Utils. extractMatchingOptionalConditions tries collect first, then block, and stores the
 * outcome in the shared LRU cache. Conditions must be set before lookups can match, and clearCache
 * empties both sets as well as the cache.
 */
package com.conviva.instrumentation.tracker

import android.util.LruCache
import android.util.Pair
import com.conviva.apptracker.internal.tracker.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference

abstract class AbstractConditionalCollectionConfig : ConditionalCollectionConfig {

    /**
     * Each set is swapped whole by setCollectBlockConditions, and readers take whatever set the
     * reference holds at call time, without locking.
     */
    protected val patternSetFromCollectConditions: AtomicReference<CopyOnWriteArraySet<Pair<JSONObject, JSONObject>>> =
        AtomicReference(CopyOnWriteArraySet())

    protected val patternSetFromBlockConditions: AtomicReference<CopyOnWriteArraySet<Pair<JSONObject, JSONObject>>> =
        AtomicReference(CopyOnWriteArraySet())

    /**
     * Holds up to 1000 entries, because LruCache counts each entry as one by default, and drops
     * the least recently used first. Keys are either a Pair of key and constant or a whole map,
     * and misses are stored too.
     */
    protected val cache = LruCache<Any, Pair<Boolean, JSONObject>>(1000)

    override fun setCollectBlockConditions(attr: String) {
        try {
            // An empty string leaves the current conditions and cache untouched. Malformed JSON
            // throws on the next line, before anything is cleared, and is only logged.
            if (attr.isNotEmpty()) {
                val attrJSONObject = JSONObject(attr)
                // Cached results reflect the old conditions, so the cache must be emptied before
                // the new sets go in. Lookups hold the same lock, so none sees the sets half
                // replaced or caches a result from them.
                synchronized(cache) {
                    clearCache()

                    // Set collect conditions
                    val collectConditions = attrJSONObject.optJSONArray("collect") ?: JSONArray()
                    patternSetFromCollectConditions.set(Utils.getPatternSetFromConditions(collectConditions))

                    // Set block conditions
                    val blockConditions = attrJSONObject.optJSONArray("block") ?: JSONArray()
                    patternSetFromBlockConditions.set(Utils.getPatternSetFromConditions(blockConditions))
                }
            }
        } catch (e: Exception) {
            Logger.e(this.javaClass.simpleName, "Exception in setCollectBlockConditions :: " + e.localizedMessage)
        }
    }

    override fun isPatternInCollectConditions(key: String, constant: String): Pair<Boolean, JSONObject> {
        return Utils.isPatternInConditions(key, patternSetFromCollectConditions.get(), constant)
    }

    override fun isPatternInCollectConditions(map: Map<String, Any>): Pair<Boolean, JSONObject> {
        return Utils.isPatternInConditions(map, patternSetFromCollectConditions.get())
    }

    override fun isPatternInBlockConditions(key: String, constant: String): Pair<Boolean, JSONObject> {
        return Utils.isPatternInConditions(key, patternSetFromBlockConditions.get(), constant)
    }

    override fun isPatternInBlockConditions(map: Map<String, Any>): Pair<Boolean, JSONObject> {
        return Utils.isPatternInConditions(map, patternSetFromBlockConditions.get())
    }

    override fun extractMatchingOptionalConditions(key: String, constant: String): Pair<Boolean, JSONObject> {
        synchronized(cache) {
            // The lookup uses key and constant together, so each constant gets its own result.
            val cacheKey = Pair(key, constant)
            val cachedValue = cache.get(cacheKey)
            if (cachedValue == null) {
                var result: Pair<Boolean, JSONObject>? = null

                val collectMatchingConditionsPair = isPatternInCollectConditions(key, constant)
                // Collect is checked first, so a key that matches both sets yields
                // CollectConditions and the block set is never consulted.
                if (collectMatchingConditionsPair.first) {
                    // Both branches return true, so the type of the second element,
                    // CollectConditions or BlockConditions, is what tells the caller which set
                    // matched.
                    result = Pair(
                        true,
                        collectMatchingConditionsPair.second?.let { Utils.CollectConditions(it.toString()) }
                            ?: Utils.CollectConditions()
                    )
                } else {
                    val blockMatchingConditionsPair = isPatternInBlockConditions(key, constant)
                    if (blockMatchingConditionsPair.first) {
                        result = Pair(
                            true,
                            blockMatchingConditionsPair.second?.let { Utils.BlockConditions(it.toString()) }
                                ?: Utils.BlockConditions()
                        )
                    }
                }

                // If no match is found, return a default Pair
                result = result ?: Pair(false, JSONObject())
                // A miss is cached as (false, empty object) too, so the same key and constant skip
                // both scans until the cache is cleared.
                cache.put(cacheKey, result)
                return result
            } else {
                return cachedValue
            }
        }
    }

    override fun extractMatchingOptionalConditions(map: Map<String, Any>): Pair<Boolean, JSONObject> {
        synchronized(cache) {
            // The map itself is the cache key, so lookup relies on the map's equals and hashCode,
            // and two maps with equal entries share one result.
            val cachedValue = cache.get(map)
            if (cachedValue == null) {
                var result: Pair<Boolean, JSONObject>? = null

                val collectMatchingConditionsPair = isPatternInCollectConditions(map)
                if (collectMatchingConditionsPair.first) {
                    result = Pair(
                        true,
                        collectMatchingConditionsPair.second?.let { Utils.CollectConditions(it.toString()) }
                            ?: Utils.CollectConditions()
                    )
                } else {
                    val blockMatchingConditionsPair = isPatternInBlockConditions(map)
                    if (blockMatchingConditionsPair.first) {
                        result = Pair(
                            true,
                            blockMatchingConditionsPair.second?.let { Utils.BlockConditions(it.toString()) }
                                ?: Utils.BlockConditions()
                        )
                    }
                }

                // If no match is found, return a default Pair
                result = result ?: Pair(false, JSONObject())
                cache.put(map, result)
                return result
            } else {
                return cachedValue
            }
        }
    }

    override fun clearCache() {
        // These clear the sets in place, so a call to clearCache also removes all conditions, not
        // just cached results.
        patternSetFromCollectConditions.get().clear()
        patternSetFromBlockConditions.get().clear()
        try {
            synchronized(cache) {
                // The lock is reentrant, so the call from setCollectBlockConditions, which already
                // holds it, does not block here.
                cache.evictAll()
            }
        } catch (e: Exception) {
            Logger.e(javaClass.simpleName, "Exception in clearCache: " + e.localizedMessage)
        }
    }
}
