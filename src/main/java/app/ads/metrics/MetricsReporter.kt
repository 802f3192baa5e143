/*
 * Builds ad metric events and posts them as JSON without blocking the caller. reportRequest and
 * other callers pass a MetricType and AdRequestInfo to dispatchMetric. For seven types, it builds
 * a payload with buildPayload and submits a MetricsPostTask to a two-thread pool, with
 * metricsCallback shared by every task. Types without a branch are dropped.
 */
package app.ads.metrics

import android.util.Log
import io.weldero.mobile.ads.pub.WeldeRoAd
import ads.util.ActiveRequestRegistry
import ads.util.AdUtils
import ads.util.Logger
import java.util.concurrent.Executors
import org.json.JSONObject

object MetricsReporter {

    /**
     * At most two posts run at once, and any further submitted tasks wait in the pool's queue.
     */
    val executorService = Executors.newFixedThreadPool(2)
    val metricsCallback = MetricsCallback()

    @JvmStatic
    fun reportRequest(requestId: String) {
        var isLoaded = false
        // Matches on getAdUnitName() against the request id, so the registry must hold entries
        // keyed the same way.
        val exist = ActiveRequestRegistry.active.firstOrNull { it.getAdUnitName() == requestId }
        if (exist != null) isLoaded = true
        // A request already found in ActiveRequestRegistry is skipped only while Logger.silent is
        // true. In every other case one Sdk_Requests metric is sent.
        if (isLoaded && Logger.silent) return
        // Fields of AdRequestInfo not named here keep their defaults, and earning is null, so the
        // payload carries no earning keys.
        dispatchMetric(
            type = MetricType.Sdk_Requests,
            info = AdRequestInfo(
                appId = WeldeRoAd.appKey,
                adUnitId = requestId,
                country = AdUtils.currentLocation(),
                appVersion = WeldeRoAd.INSTANCE.appVersion,
                device = WeldeRoAd.INSTANCE.deviceType
            ),
            earning = null
        )
    }

    @JvmStatic
    fun dispatchMetric(
        type: MetricType,
        info: AdRequestInfo,
        earning: EarningInfo?
    ) {
        // Loader_Error and Show_Error are neither logged here nor sent, since no branch below
        // matches them.
        if (type != MetricType.Loader_Error && type != MetricType.Show_Error) {
            val message = "${type.name} : $info"
            if (Logger.isDebug || Logger.isVerbose) {
                Log.d("TQC-4", message)
            }
        }
        // Each branch differs only in the metric string written into the payload, such as
        // Sdk_Requests becoming sdk_request. submit returns at once, and the post runs on a pool
        // thread.
        when (type) {
            MetricType.Impression -> {
                val cleanedPayload = buildPayload(info, "impression", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            MetricType.Click -> {
                val cleanedPayload = buildPayload(info, "click", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            MetricType.Est_Earning -> {
                val cleanedPayload = buildPayload(info, "est_earning", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            MetricType.Sdk_Requests -> {
                val cleanedPayload = buildPayload(info, "sdk_request", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            MetricType.Pa_Requests -> {
                val cleanedPayload = buildPayload(info, "pa_request", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            MetricType.Viewability -> {
                val cleanedPayload = buildPayload(info, "view_ability", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            MetricType.Pa_Inventories -> {
                val cleanedPayload = buildPayload(info, "pa_inventory", earning)
                Logger.log("body : $cleanedPayload")
                val inetTask = MetricsPostTask(cleanedPayload, metricsCallback)
                executorService.submit(inetTask)
            }

            else -> {
                // Other metric types are not sent
            }
        }
    }

    @JvmStatic
    fun buildPayload(
        info: AdRequestInfo,
        type: String,
        earningInfo: EarningInfo?
    ): String {
        val data = JSONObject()
        data.put("appId", info.appId)
        data.put("adUnitId", info.adUnitId)
        data.put("appVersion", info.appVersion)
        data.put("metric", type)
        data.put("partnerId", info.partnerId)
        // platform is fixed, so every payload from this reporter is marked as Android.
        data.put("platform", "Android")
        data.put("adFormat", info.adFormat)
        data.put("country", info.country)
        data.put("device", info.device)
        // configId is written only when non-empty, so an empty value leaves the key out rather
        // than sending an empty string.
        if (info.configId.isNotEmpty()) {
            data.put("configId", info.configId)
        }
        // earningValue and earningCurrency appear together or not at all, depending only on
        // whether earningInfo is null.
        if (earningInfo != null) {
            data.put("earningValue", earningInfo.earningValue)
            data.put("earningCurrency", earningInfo.earningCurrency)
        }
        return data.toString()
    }
}
