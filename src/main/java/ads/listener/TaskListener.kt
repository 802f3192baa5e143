package ads.listener

import ads.util.ActiveRequestRegistry
import app.ads.appodeal.AppodealInterstitialAd
import app.ads.appodeal.AppodealNativeAd
import app.ads.appodeal.BannerAd
import app.ads.appodeal.MrecAd
import app.ads.appodeal.NativeFullScreenAd
import app.ads.appodeal.RewardAd
import app.outbrain.OutbrainBannerAd
import applovin.NativeAdController
import ads.nativead.NativeAd2
import ads.nativead.NativeAdPresenter
import ads.nativead2.WeldeRoNativeAd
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
    /**
     * A list that is already a MutableList is used as is, not copied, so changes here are seen
     * through the caller's list.
     */
    val pendingList = waterfallRejectList as? MutableList<String> ?: waterfallRejectList.toMutableList()

    fun onConfigLoaded(config: AdConfig2) {
        // The adapter is built and loaded on the main thread.
        WeldeRoAd.mainScope.launch {
            val adapter = createAdapter(config)
            adapter.adInfo = config
            // adInfo and loadCallback are set before loadAd, so callbacks made during the load
            // find them.
            adapter.loadCallback = this@TaskListener
            adapter.loadAd(request, false)
        }
    }

    override fun onLoadResult(error: AdBase?, success: Boolean) {
        // Here "error" is the adapter that loaded. It replaces any adapter of this unit, keeping
        // active at one per unit, and is added before the queued requests hear onLoaded.
        if (error != null) {
            ActiveRequestRegistry.active.removeAll { it.getAdUnitName() == placement }
            ActiveRequestRegistry.active.add(error)
            // remove takes the queue out of the map, so each queued request is answered once; null
            // when nothing is queued.
            ad.requestsByUnit.remove(placement)?.forEach { it.adLoaderListener?.onLoaded() }
        } else if (!success) {
            // Done with its ad and not loading another: the unit has no loaded ad now.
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
                    AdFormat.Banner -> BannerAd(id, refresh, cap, window, loadTime)
                    AdFormat.Native -> AppodealNativeAd(id, refresh, cap, window, loadTime)
                    // Other formats are full screen, drawn by the partner unit's format.
                    else -> when (config.partnerAdType) {
                        AdFormat.Native -> NativeFullScreenAd(id, refresh, cap, window, loadTime)
                        AdFormat.Banner -> MrecAd(id, refresh, cap, window, loadTime)
                        else -> AppodealInterstitialAd(id, refresh, cap, window, loadTime)
                    }
                }
                AdType.Outbrain -> OutbrainBannerAd(id, refresh, cap, window)
                // Both AppLovin partner types share one controller.
                AdType.AppLovin, AdType.AppLovinMax -> NativeAdController(id, refresh, cap, window)
                AdType.ORTB -> WeldeRoNativeAd(id, refresh, cap, window)
                // The platform's own ads, drawn from the config's content.
                else -> if (config.adType == AdFormat.Banner) {
                    NativeAd2(id, refresh, cap, window, config.adContent)
                } else {
                    NativeAdPresenter(id, refresh, cap, window, config.adContent)
                }
            }
        }
    }
}
