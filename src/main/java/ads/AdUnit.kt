/*
 * Base class for a single ad placement. It holds the placement's partner id, timing and frequency
 * settings, load callback, show listener and current ad state, and leaves loading and showing to
 * subclasses. The one-argument loadAd passes force as false to the abstract two-argument form.
 * toString builds a JSON-like summary that reportMetric logs for viewability and error metrics,
 * with the show counter cut off for errors. reportMetric sends the metric with request details to
 * MetricsReporter only when ad state is set, no registered active request shares this partner id,
 * and isReadyToShow returns false.
 */
package ads

import ads.util.ActiveRequestRegistry
import ads.util.AdUtils
import ads.util.Logger
import app.ads.metrics.AdRequestInfo
import app.ads.metrics.AdState
import app.ads.metrics.EarningInfo
import app.ads.metrics.MetricType
import app.ads.metrics.MetricsReporter
import model.AdConfig2
import config.AdLoadCallback
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.pub.WeldeRoAd

abstract class AdUnit(
    val partnerId: String,
    val refreshTimeout: Long,
    val frequencyCap: Long,
    val frequencyWindow: Long,
    var loadCallback: AdLoadCallback? = null
) {
    var showListener: AdShowedListener? = null
    var loadedAt: Long = -1L
    var busy: Boolean = false
    var adInfo: AdState? = null

    /**
     * Returns null when no ad state is set; otherwise it reads the rejectStore id from the state
     * viewed as AdConfig2.
     */
    fun getAdUnitName(): String? {
        val state = adInfo ?: return null
        return (state as AdConfig2).rejectStore.id
    }

    fun loadAd(request: AdRequest) {
        return loadAd(request, false)
    }

    abstract fun loadAd(request: AdRequest, force: Boolean)
    abstract fun showAd(request: AdRequest)

    /**
     * CountAdShow is the stored count for this partner id in frequencyMap plus one, so a partner
     * with no entry shows 1 and one with a count of 3 shows 4.
     */
    final override fun toString(): String {
        return """
        {
            "AdUnit": "${getAdUnitName()}",
            "Type": "${(adInfo as AdConfig2?)?.partnerType}",
            "Format": "${(adInfo as AdConfig2?)?.adType}",
            "PartnerID": "$partnerId",
            "Refresh/Timeout": "$refreshTimeout",
            "ImpressionPer": "$frequencyWindow/$frequencyCap",
            "CountAdShow": "${((this as AdBase).frequencyMap[partnerId]?.count ?: 0L) + 1L}"
        }
    """.trimIndent()
    }

    fun reportMetric(
        metrics: MetricType,
        earningInfo: EarningInfo?
    ) {
        // Only these four metric types are logged with the unit summary; Est_Earning is logged
        // separately below, and every other type is only dispatched.
        if (metrics == MetricType.Viewability ||metrics == MetricType.Loader_Error || metrics == MetricType.Show_Error || metrics == MetricType.Pa_Inventories
        ) {
                if (metrics == MetricType.Viewability){
                    Logger.log("${metrics.name} : $this")
                } else {
                    // Error logs leave out the show counter
                    var text = toString()
                    // Cutting at the CountAdShow key keeps every earlier entry and closes the
                    // object with a new brace; if the key is not found, the full text is logged.
                    val index = text.indexOf("\"CountAdShow\"")
                    if (index != -1) {
                        text = text.substring(0, index).trim() + "\n}"
                    }
                    Logger.log("${metrics.name} : $text")
                }

        }

        if (metrics == MetricType.Est_Earning){
            Logger.log("${metrics.name} : earning : $earningInfo")
        }

        val ad = adInfo

        // Without ad state there is no config to fill the request info, so nothing is dispatched,
        // although the log lines above have already run.
        if (ad == null) return
        // Dispatch is suppressed by an entry in ActiveRequestRegistry with the same partner id,
        // and also by a unit that reports it is ready to show.
        val alreadyBusy = ActiveRequestRegistry.active.firstOrNull { it.partnerId == partnerId } != null
        if (alreadyBusy || isReadyToShow()) return

        val adConfig = ad as AdConfig2
        MetricsReporter.dispatchMetric(
            metrics,
            AdRequestInfo(
                WeldeRoAd.appKey,
                adConfig.partnerType.name,
                adConfig.rejectStore.id,
                partnerId,
                AdUtils.currentLocation(),
                AdUtils.formatName(adConfig.adType),
                WeldeRoAd.INSTANCE.appVersion,
                WeldeRoAd.INSTANCE.deviceType,
                adConfig.adConfigId
            ),
            earningInfo
        )
    }

    /**
     * The default is false, so a unit that does not override this never blocks dispatch in
     * reportMetric.
     */
    open fun isReadyToShow(): Boolean {
        return false
    }
}
