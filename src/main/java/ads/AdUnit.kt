package ads

import ads.util.ActiveRequestRegistry
import ads.util.AdUtils
import ads.util.Logger
import app.ads.metrics.AdRequestInfo
import app.ads.metrics.AdState
import app.ads.metrics.EarningInfo
import app.ads.metrics.MetricType
import app.ads.metrics.MetricsReporter
import config.AdConfig2
import config.AdLoadCallback
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.pub.WeldeRoAd

/**
 * Base for one partner ad slot; adState is expected to hold an AdConfig2, and toString also casts
 * this to AdBase, so subclasses must extend both.
 */
abstract class AdUnit(
    val id: String,
    val refreshTimeout: Long,
    val impressionLimit: Long,
    val impressionInterval: Long,
    var loadCallback: AdLoadCallback? = null
) {
    var showListener: AdShowedListener? = null
    var lastShowTime: Long = -1L
    var busy: Boolean = false
    var adState: AdState? = null

    fun getAdUnitName(): String? {
        val state = adState ?: return null
        // Throws ClassCastException if adState is set to anything other than an AdConfig2.
        return (state as AdConfig2).adUnit.getAdUnitName()
    }

    fun loadAd(request: AdRequest) {
        return loadAd(request, false)
    }

    abstract fun loadAd(request: AdRequest, force: Boolean)
    abstract fun showAd(request: AdRequest)

    final override fun toString(): String {
        return """
        {
            "AdUnit": "${getAdUnitName()}",
            "Type": "${(adState as AdConfig2?)?.adType}",
            "Format": "${(adState as AdConfig2?)?.adFormat}",
            "PartnerID": "$id",
            "Refresh/Timeout": "$refreshTimeout",
            "ImpressionPer": "$impressionInterval/$impressionLimit"
            "CountAdShow": "${((this as AdBase).frequencyMap[id]?.showCount ?: 0L) + 1L}"
        }
    """.trimIndent()
    }

    fun reportMetric(
        metrics: MetricType,
        earningInfo: EarningInfo?
    ) {
        if (metrics == MetricType.Viewability ||metrics == MetricType.Loader_Error || metrics == MetricType.Show_Error || metrics == MetricType.Pa_Inventories
        ) {
                if (metrics == MetricType.Viewability){
                    Logger.log("${metrics.name} : $this")
                } else {
                    // Error logs leave out the show counter
                    var text = toString()
                    // Cuts the JSON text at the show counter; this depends on CountAdShow staying
                    // the last field in toString.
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

        val ad = adState

        if (ad == null) return
        val partnerIdLocal = id
        // Skips reporting while any active request is registered for this partner id.
        val alreadyBusy = ActiveRequestRegistry.entries.firstOrNull { it.partnerId == partnerIdLocal } != null
        // Units that are ready to show never report through MetricsReporter; the base class is
        // never ready, so it always reaches the report unless busy.
        if (alreadyBusy || isReadyToShow()) return

        val adConfig = ad as AdConfig2
        MetricsReporter.report(
            metrics,
            AdRequestInfo(
                WeldeRoAd.appKey,
                adConfig.adType.name,
                adConfig.adUnit.getAdUnitName(),
                partnerIdLocal,
                AdUtils.getDeviceId(),
                AdUtils.getFormatName(adConfig.adFormat),
                WeldeRoAd.instance.appVersion,
                WeldeRoAd.instance.deviceType,
                adConfig.placement
            ),
            earningInfo
        )
    }

    /**
     * Subclasses override this; it also gates metric reporting above.
     */
    open fun isReadyToShow(): Boolean {
        return false
    }
}
