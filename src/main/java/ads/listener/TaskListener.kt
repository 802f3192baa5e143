package ads.listener

import ads.util.ActiveRequestRegistry
import app.ads.appodeal.AppodealInterstitialAd
import app.ads.appodeal.RewardAd
import config.AdLoadCallback
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlinx.coroutines.launch
import model.AdConfig2
import model.AdFormat
import model.AdType

/**
 * One config request of an ad unit: builds and loads the adapter for the config the platform
 * gives, and hears from that adapter when it has loaded or is done.
 */
class TaskListener(
    val request: AdRequest,
    val ad: WeldeRoAd,
    val placement: String,
    waterfallRejectList: List<String>,
) : AdLoadCallback {
    val pendingList = waterfallRejectList as? MutableList<String> ?: waterfallRejectList.toMutableList()

    fun onConfigLoaded(config: AdConfig2) {
        WeldeRoAd.mainScope.launch {
            val adapter = createAdapter(config)
            adapter.adInfo = config
            adapter.loadCallback = this@TaskListener
            adapter.loadAd(request, false)
        }
    }

    override fun onLoadResult(error: AdBase?, success: Boolean) {
        if (error != null) {
            ActiveRequestRegistry.active.removeAll { it.getAdUnitName() == placement }
            ActiveRequestRegistry.active.add(error)
            ad.requestsByUnit.remove(placement)?.forEach { it.adLoaderListener?.onLoaded() }
        } else {
            ActiveRequestRegistry.active.removeAll { it.loadCallback === this }
            // The load ended without an ad: the requests queued behind it are answered.
            ad.requestsByUnit.remove(placement)?.forEach { it.adLoaderListener?.onError(ErrorCode.LOADED_ERROR) }
        }
    }

    companion object {
        // The adapter for the config's partner, unit format and partner unit format.
        fun createAdapter(config: AdConfig2): AdBase {
            val id = config.adUnitId
            val refresh = config.refreshTime
            val cap = config.maxImpressionPerUser
            val window = config.maxImpressionTime
            val loadTime = config.loadTimeout
            return when (config.partnerType) {
                AdType.Appodeal -> when (config.adType) {
                    AdFormat.Rewarded -> RewardAd(id, refresh, cap, window, loadTime)
                    else -> AppodealInterstitialAd(id, refresh, cap, window, loadTime)
                }
                else -> AppodealInterstitialAd(id, refresh, cap, window, loadTime)
            }
        }
    }
}
