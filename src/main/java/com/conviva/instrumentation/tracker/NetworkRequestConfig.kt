/*
 * Holds shared, thread-safe settings that decide which network requests are tracked, whether
 * request and response bodies are collected, and which URLs may get a traceparent header. All
 * state lives in the companion object, so every caller reads and writes the same values. URL
 * checks test each configured entry with contains, treat "*" as matching everything, and store
 * each answer per exact URL string. Setters replace a list and clear its answer cache, so later
 * lookups see the new entries. isAllowedToTrack first rejects two fixed paths, then applies the
 * inherited conditional matching, and only then falls back to the block list.
 */
package com.conviva.instrumentation.tracker

import android.util.Pair
import com.conviva.apptracker.internal.tracker.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

class NetworkRequestConfig {
    /**
     * Extending AbstractConditionalCollectionConfig lets the inherited condition matching and
     * pattern sets share this single static state.
     */
    companion object : AbstractConditionalCollectionConfig() {
        val TAG: String = NetworkRequestConfig::class.java.simpleName
        /**
         * Maps an exact URL to its last isBlocked answer; it must be cleared whenever blockedURLs
         * changes, or the old answers keep being returned.
         */
        private val blockedUrlCache: MutableMap<String, Boolean> = ConcurrentHashMap()
        private val traceparentUrlcache: MutableMap<String, Boolean> = ConcurrentHashMap()

        /**
         * Built-in entries merged into every list passed to setBlockList; because matching uses
         * contains, ".m4" also catches ".m4s" and ".m4a".
         */
        private val BLOCKED_LIST = setOf(
            "pings.analytics.example",
            "/wsg",
            "/ctp",
            ".m3u8",
            ".mpd",
            ".ism",
            ".m4",
            ".mp4",
            ".ts",
            ".jpeg",
            ".jpg",
            ".png",
            ".bmp",
            "google-analytics.com",
            "googlesyndication.com",
            "googleapis",
            "stats.g.doubleclick",
            "chartbeat.com",
            "omtrdc.net",
            "app-measurement.com",
            "firebase",
            "newrelic",
            "bitmovin.com/impression",
            "bitmovin.com/analytics",
            "api.segment.io",
            "youbora",
            "hotjar",
            "mixpanel.com",
            "nr-data.net",
            "clevertap",
            "auryc",
            ".aac",
            ".vtt",
            ".googlevideo",
            "webp",
            "appsflyer",
            "facebook",
            "dynatrace",
            "mparticle",
            "npaw",
            "doubleclick",
            ".pdf",
            "bookkeeper",
            "kochava",
            "mp3",
            "marketingcloudapis",
            "demdex",
            "scorecardresearch",
            "lura.live",
            "perimeterx.net",
            "permutive.app",
            "segment.com",
            "vaicore.site",
            "boomtrain",
            "ketchcdn",
            "qualtrics",
            ".svg",
            "amplitude",
            "datadoghq",
            "branch.io",
            "hotjar",
            "splunkcloud",
            "heap"
        )

        /**
         * Holds only "*" at start, so every URL counts as blocked until setBlockList replaces it.
         */
        private val blockedURLs: CopyOnWriteArraySet<String> = CopyOnWriteArraySet<String>().apply {
            add("*")
        }

        val maxQueryParamsLength: AtomicInteger = AtomicInteger(Constants.MAX_QUERY_PARAMS_LENGTH)

        private val maxRequestResponseBodySize: AtomicInteger = AtomicInteger(Constants.MAX_BODY_SIZE_TO_PARSE)

        /*
            RQB: Request body
            RSB: Response body
         */
        private var collectAttr: AtomicReference<JSONArray> = AtomicReference(JSONArray())

        /**
         * Changed only by setCollectAttr and resetBlockListCollectAttr; true when Utils.hasKey
         * finds "rqb" in the stored array.
         */
        var RQBCollectionEnabled: AtomicBoolean = AtomicBoolean(false)

        var RSBCollectionEnabled: AtomicBoolean = AtomicBoolean(false)

        private var traceparentTargetUrls: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()

        @JvmStatic
        fun setBlockList(blockedURLSet: Set<String>) {
            blockedURLs.clear()
            blockedURLs.addAll(blockedURLSet)
            blockedURLs.addAll(BLOCKED_LIST)
            blockedUrlCache.clear()
        }

        @JvmStatic
        fun setMaxQueryParamsLength(maxQueryParamsLength: Int) {
            this.maxQueryParamsLength.set(maxQueryParamsLength)
        }

        @JvmStatic
        fun setMaxRequestResponseBodySize(maxRequestResponseBodySize: Int) {
            this.maxRequestResponseBodySize.set(maxRequestResponseBodySize)
        }

        @JvmStatic
        fun getMaxRequestResponseBodySize(): Int {
            return maxRequestResponseBodySize.get()
        }

        /**
         * Returns the cached answer if there is one, else scans the entries and stops at the first
         * match, caching true or false for this exact URL.
         */
        fun isBlocked(url: String): Boolean {
            blockedUrlCache[url]?.let {
                return it
            }
            for (blockedURL in blockedURLs) {
                if (blockedURL == "*" || url.contains(blockedURL)) {
                    blockedUrlCache.put(url, true);
                    return true
                }
            }
            blockedUrlCache.put(url, false);
            return false
        }

        @JvmStatic
        fun setCollectAttr(attr: String) {
            try {
                // Cleared first so that an empty or unparsable attr leaves an empty array and no
                // rqb/rsb collection.
                collectAttr.set(JSONArray())
                RQBCollectionEnabled.set(false)
                RSBCollectionEnabled.set(false)
                if (attr.isNotEmpty()) {
                    collectAttr.set(JSONArray(attr))
                    // Both flags are read from the array just stored, so they always agree with
                    // getCollectAttr.
                    RQBCollectionEnabled.set(Utils.hasKey("rqb", collectAttr.get()))
                    RSBCollectionEnabled.set(Utils.hasKey("rsb", collectAttr.get()))
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception in setCollectAttr :: " + e.localizedMessage)
            }
        }

        @JvmStatic
        fun getCollectAttr(): JSONArray {
            return collectAttr.get()
        }

        @JvmStatic
        fun resetBlockListCollectAttr() {
            // Returns to the starting state: "*" blocks every URL, no body collection, and the
            // inherited pattern sets and caches are emptied.
            RQBCollectionEnabled.set(false)
            RSBCollectionEnabled.set(false)
            blockedURLs.clear()
            blockedURLs.add("*")
            collectAttr.set(JSONArray())
            patternSetFromCollectConditions.get()?.clear();
            patternSetFromBlockConditions.get()?.clear();
            blockedUrlCache.clear()
            clearCache()
        }

        @JvmStatic
        fun resetTraceparentTargetUrls() {
            // With no targets left, every later call to isAllowedToAddTraceparentHeader returns
            // false.
            traceparentTargetUrls.clear()
            traceparentUrlcache.clear()
        }

        @JvmStatic
        fun setTraceparentTargetUrls(urls: Set<String>) {
            traceparentTargetUrls.clear()
            traceparentTargetUrls.addAll(urls)
            traceparentUrlcache.clear()
        }

        @JvmStatic
        fun isAllowedToAddTraceparentHeader(url: String): Boolean {
            Logger.d(
                "NetworkRequestConfig",
                "isAllowedToAddTraceparentHeader: " + url + "::::: traceparentTargetUrls=" + traceparentTargetUrls
            )
            // Works like isBlocked: a cached answer per exact URL, else the first target equal to
            // "*" or contained in the URL allows the header.
            traceparentUrlcache[url]?.let { return it }
            for (tpUrl in traceparentTargetUrls) {
                if (tpUrl == "*" || url.contains(tpUrl)) {
                    traceparentUrlcache.put(url, true)
                    return true
                }
            }
            traceparentUrlcache.put(url, false)
            return false
        }

        @JvmStatic
        override fun setCollectBlockConditions(attr: String) {
            super.setCollectBlockConditions(attr)
        }

        @JvmStatic
        fun isAllowedToTrack(key: String, constant: String): Pair<Boolean, JSONObject> {
            // These paths are rejected before any condition check, so no inherited condition can
            // allow them.
            if (key.contains("/ctp") || key.contains("/wsg")) {
                return Pair(false, JSONObject())
            }

            // If the inherited matching reports a match in first, that pair, with its JSONObject,
            // is returned unchanged.
            var trackOp = super.extractMatchingOptionalConditions(key, constant)

            if (trackOp.first) {
                return trackOp
            }

            // Otherwise the block list decides and the JSONObject is empty; under the starting "*"
            // list this gives false.
            return Pair(!isBlocked(key), JSONObject())
        }
    }
}
