/*
 * Loads one ad unit's configuration over HTTP on a shared thread pool, turns the JSON reply into
 * an AdConfig2 and hands it to the TaskListener. submit queues handleRequest, which either answers
 * one unit id directly or calls fetchBody and then parseConfig. As a side effect, parseConfig
 * updates two shared stores: it filters the stored frequency entries for the request id and
 * creates or resets that id's impression cap entry, saving each on WeldeRoAd.ioScope. Any
 * exception ends in one error callback: a ConfigException flagged as a frequency change reports
 * CHANGE_FREQUENCY, and every other failure rejects the listener's pending requests.
 */
package ads.fetch

import android.util.Base64
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import request.RequestConfig
import model.AdConfig
import model.AdConfig2
import model.AdFormat
import model.AdSettings2
import model.AdType
import model.AdTypeMapper
import model.VideoContent
import ads.listener.TaskListener
import ads.util.AdUtils
import ads.util.CapEntry
import ads.util.FrequencyCap
import ads.util.FrequencyFilter
import ads.util.FrequencyStore
import ads.util.Logger
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Each instance is tied to one TaskListener, which receives the parsed config and also supplies
 * the request, ad, placement and pendingList used on the error path.
 */
class ConfigFetcher(val listener: TaskListener) {

    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newCachedThreadPool()

        /**
         * When reached through submit, this runs on a pool thread, and the listener is called on
         * that same thread.
         */
        fun handleRequest(request: Pair<String, RequestConfig>, fetcher: ConfigFetcher) {
            try {
                // With logging enabled, this unit id is answered with a bundled native ORTB payload
                if (request.second.id == "test_native_ad_ORTB" && Logger.enabled) {
                    // No network call is made and neither frequency store is touched on this path;
                    // -1 for the limits and timeout matches what parseConfig produces for absent
                    // values.
                    fetcher.listener.onConfigLoaded(
                        AdConfig2(
                            partnerType = AdType.ORTB,
                            adType = AdFormat.Native,
                            partnerAdType = AdFormat.Native,
                            adUnitId = Base64.decode(
                                "ewogICAgImxpbmsiOiB7CiAgICAgICJ1cmwiOiAiaHR0cHM6Ly9zdGFnZS5wdWJzdGFyLmlvLyIKICAgIH0sCiAgICAiYXNzZXRzIjogWwogICAgICB7CiAgICAgICAgImlkIjogMTIzLAogICAgICAgICJyZXF1aXJlZCI6IDEsCiAgICAgICAgInRpdGxlIjogewogICAgICAgICAgInRleHQiOiAiV2F0Y2ggdGhpcyBhd2Vzb21lIHRoaW5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJ2aWRlbyI6IHsKICAgICAgICAgICJ2YXN0dGFnIjogImh0dHBzOi8vcHViYWRzLmcuZG91YmxlY2xpY2submV0L2dhbXBhZC9hZHM/aXU9LzIxNzc1NzQ0OTIzL2V4dGVybmFsL3NpbmdsZV9wcmVyb2xsX3NraXBwYWJsZSZzej02NDB4NDgwJmNpdV9zenM9MzAweDI1MCUyQzcyOHg5MCZnZGZwX3JlcT0xJm91dHB1dD12YXN0JnVudmlld2VkX3Bvc2l0aW9uX3N0YXJ0PTEmZW52PXZwJmltcGw9cyZjb3JyZWxhdG9yPSIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjUsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiaW1nIjogewogICAgICAgICJ0eXBlIiA6IDEsCiAgICAgICAgICAidXJsIjogImh0dHBzOi8vaS5pYmIuY28vU1Y3ZE41Mi9sb2dvLXB1YnN0YXIuanBnIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJpbWciOiB7CiAgICAgICAgICAidHlwZSIgOiAzLCAgICAgICAgICAgIAogICAgICAgICAgInVybCI6ICJodHRwczovL3B1YmZ1dHVyZS5jb20vc3RhdGljL21lZGlhL2Jhbm5lcjEuMGFmNzg2MDAucG5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNiwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMSwgICAgICAgICAgICAKICAgICAgICAgICJ2YWx1ZSI6ICJNeSBCcmFuZCIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjcsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiZGF0YSI6IHsKICAgICAgICAgICJ0eXBlIiA6IDIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiV2F0Y2ggYWxsIGFib3V0IHRoaXMgYXdlc29tZSBzdG9yeSBvZiBzb21lb25lIHVzaW5nIG15IHByb2R1Y3QuIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMTIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiT1BFTiIKICAgICAgICB9CiAgICAgIH0KICAgIF0KICB9",
                                Base64.DEFAULT,
                            ).decodeToString(),
                            refreshTime = -1L,
                            maxImpressionTime = -1L,
                            maxImpressionPerUser = -1L,
                            loadTimeout = -1L,
                            adConfigId = "1234",
                            frequencyChanged = false,
                            rejectStore = request.second,
                            adContent = null,
                            adTypeMapper = AdTypeMapper.Direct,
                            vastTag = null,
                        ),
                    )
                    return
                }
                Logger.log("Request url : ${request.first}")

                val url = request.first
                val response = fetchBody(url)
                Logger.log("Result Get Config :$response")
                // JSONObject throws on a body that is not a JSON object, and that lands in the
                // catch below like any network or parse failure.
                fetcher.listener.onConfigLoaded(parseConfig(JSONObject(response), request.second))
            } catch (e: Exception) {
                Logger.log("Exception : $e")
                val listener = fetcher.listener
                // frequencyChanged is true only when parseConfig shrank the stored frequency list
                // and then found no configId; a missing data or config object throws with false
                // and takes the reject path.
                if (e is ConfigException && e.frequencyChanged) {
                    listener.request.adLoaderListener?.onError(ErrorCode.CHANGE_FREQUENCY)
                } else {
                    WeldeRoAd.rejectPendingRequests(listener.request, listener.ad, listener.placement, listener.pendingList)
                }
            }
        }
        /**
         * Reads the whole body line by line and joins the lines without separators, which drops
         * only whitespace in valid JSON. An HTTP error status makes inputStream throw IOException,
         * which reaches the caller after disconnect runs.
         */
        fun fetchBody(urlStr: String): String {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            return try {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) sb.append(line)
                sb.toString()
            } finally {
                conn.disconnect()
            }
        }
        /**
         * Order matters: both stores are updated before the configId check, so a reply without
         * configId still applies its frequency and cap data and then throws.
         */
        fun parseConfig(json: JSONObject, requestConfig: RequestConfig): AdConfig2 {
            val data = json.optJSONObject("data") ?: throw ConfigException(false)
            val config = data.optJSONObject("config") ?: throw ConfigException(false)
            val freqArray = data.optJSONArray("frequency") ?: JSONArray()
            val partnerTypeStr = config.optString("partnerUnitType", "Direct")
            // vastTag keeps whatever optString returns for an absent key, while adContent below
            // turns an empty result into null.
            val vastTag = config.optString("vastContent")
            val adContent = config.optString("adContent").ifEmpty { null }
            val newEntries = ArrayList<FrequencyEntry>()
            // Array items that are not objects are skipped. A positive maxImpressionTime is scaled
            // by 1000, so 60 becomes 60000; zero or negative becomes 0.
            for (i in 0 until freqArray.length()) {
                val obj = freqArray.optJSONObject(i) ?: continue
                newEntries += FrequencyEntry(
                    adUnitId = obj.optString("configId", ""),
                    maxImpressionPerUser = obj.optLong("maxImpressionsPerUser", 0L),
                    maxImpressionTime = obj.optLong("maxImpressionTime", 0L)
                        .takeIf { it > 0L }?.times(1000) ?: 0L
                )
            }
            // Only an existing list for this id is filtered. retainAll keeps each stored element
            // for which FrequencyFilter's contains returns true. A drop in size is the only change
            // signal, so with 3 stored and 2 kept, frequencyChanged becomes true.
            val cap = FrequencyStore.frequencies[requestConfig.id]
            var frequencyChanged = false
            if (cap != null) {
                val oldSize = cap.size
                cap.retainAll(FrequencyFilter(newEntries))
                // The save is launched asynchronously, so it may finish after this method returns.
                WeldeRoAd.ioScope.launch { FrequencyStore.save() }
                frequencyChanged = cap.size != oldSize
            }
            data.optJSONObject("adUnitConfig")?.let { unitConfig ->
                val maxImpressions = unitConfig.optLong("maxImpressionsPerUser", 0L)
                val maxImpressionTime = unitConfig.optLong("maxImpressionTime", 0L)
                    .takeIf { it > 0L }?.times(1000) ?: 0L
                val id = requestConfig.id
                val cappedStates = FrequencyCap.cappedStates
                // On the first config for an id, the entry starts with zero counters and the
                // reply's limits.
                val entry = cappedStates[id] ?: CapEntry(
                    shownCount = 0L,
                    lastShownAt = 0L,
                    maxCount = maxImpressions,
                    windowMs = maxImpressionTime,
                ).also { cappedStates[id] = it }
                // Counters reset when the limit or window changes, and also on every parse where
                // either one is zero or negative. Example: stored 3 and 60000, reply 5 and 60,
                // gives 5 and 60000 with counts zeroed; a reply of 3 and 60 keeps the counters.
                if (maxImpressions != entry.maxCount || maxImpressionTime != entry.windowMs || maxImpressions <= 0L || maxImpressionTime <= 0L) {
                    entry.maxCount = maxImpressions
                    entry.windowMs = maxImpressionTime
                    entry.shownCount = 0L
                    entry.lastShownAt = 0L
                }

                WeldeRoAd.ioScope.launch { FrequencyCap.save() }
            }
            // A missing configId is the failure signal here, and it carries the frequency flag
            // into handleRequest's error branch.
            if (!config.has("configId")) throw ConfigException(frequencyChanged)
            val adFormat = config.optString("adFormat", AdUtils.formatName(AdFormat.Custom))
            val configId = config.optString("configId", "")
            val partnerAdFormat = config.optString("partnerUnitFormat", AdUtils.formatName(AdFormat.Custom))
            // Absent, zero or negative values become -1. Both times are scaled by 1000, for
            // example refreshTime 30 becomes 30000, while the impression count is not scaled.
            val maxImpressionPerUser = config.optLong("maxImpressionsPerUser", -1L).takeIf { it > 0L } ?: -1L
            val maxImpressionTime = config.optLong("maxImpressionTime", -1L)
                .takeIf { it > 0L }?.times(1000) ?: -1L
            val refreshTime = config.optLong("refreshTime", -1L)
                .takeIf { it > 0L }?.times(1000) ?: -1L
            val partnerId = config.optString("partnerId", AdUtils.toName(AdType.Weldero))
            val partnerUnitId = config.optString("partnerUnitId", "")
            var loadTimeout = config.optLong("maxLoadTime", -1L)
            val partnerType = AdUtils.toAdType(partnerId)
            val adFormatEnum = AdUtils.toAdFormat(adFormat)
            val partnerAdTypeEnum = AdUtils.toAdFormat(partnerAdFormat)
            // maxLoadTime is used as given, unlike the scaled times above. A non-positive value
            // falls back to a per-format default: 10000 for Splash, 8000 for AppOpen and Rewarded,
            // and 5000 for everything else, Banner included.
            if (loadTimeout <= 0) loadTimeout = when (adFormatEnum) {
                AdFormat.Banner -> 5000L
                AdFormat.Splash -> 10000L
                AdFormat.AppOpen -> 8000L
                AdFormat.Rewarded -> 8000L
                else -> 5000L
            }
            val adTypeMapperEnum = AdUtils.toAdTypeMapper(partnerTypeStr)
            // A config without adContent, as partner units are, has no content.
            val adContentObj = adContent?.let {
                // An adContent that is not valid JSON throws here and fails the whole config;
                // valid JSON lacking format, type or data yields null content.
                val json = JSONObject(adContent)
                if (!json.has("format") || !json.has("type") || !json.has("data")) null else AdConfig(
                    formatStr = json.getString("format"),
                    typeStr = json.getString("type"),
                    data = json.getJSONObject("data").let {
                        // The fields read with getString, namely title, body, icon, logo and url,
                        // and a video's url, format and vastContent, are required and throw if
                        // absent. image, cta and html are optional, and closeTime stays null
                        // unless present.
                        AdSettings2(
                            title = it.getString("title"),
                            body = it.getString("body"),
                            icon = it.getString("icon"),
                            video = it.optJSONObject("video")?.let {
                                VideoContent(
                                    url = it.getString("url"),
                                    format = it.getString("format"),
                                    vastContent = it.getString("vastContent"),
                                )
                            },
                            image = it.optString("image"),
                            cta = it.optString("cta"),
                            closeTime = if (it.has("closeTime")) it.optLong("closeTime") else null,
                            logo = it.getString("logo"),
                            url = it.getString("url"),
                            html = it.optString("html"),
                            isTestAd = Logger.testMode || json.optBoolean("isTestAd", false),
                        )
                    },
                )
            }
            return AdConfig2(
                partnerType = partnerType,
                adType = adFormatEnum,
                partnerAdType = partnerAdTypeEnum,
                adUnitId = partnerUnitId,
                refreshTime = refreshTime,
                maxImpressionTime = maxImpressionTime,
                maxImpressionPerUser = maxImpressionPerUser,
                loadTimeout = loadTimeout,
                adConfigId = configId,
                frequencyChanged = frequencyChanged,
                rejectStore = requestConfig,
                adContent = adContentObj,
                adTypeMapper = adTypeMapperEnum,
                vastTag = vastTag,
            )
        }
    }

    /**
     * Returns at once, and the returned Future is dropped; the outcome arrives only through the
     * listener.
     */
    fun submit(request: Pair<String, RequestConfig>) {
        executor.submit { handleRequest(request, this) }
    }
}
