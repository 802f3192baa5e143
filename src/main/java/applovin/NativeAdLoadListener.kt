/*
 * Receives AppLovin MAX native ad events for a NativeAdController: a loaded ad replaces the held
 * one and continues the load, a failure clears it and resets the controller, and a click is
 * reported as a metric.
 */
package applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import io.weldero.mobile.ads.base.AdRequest
import app.ads.metrics.MetricType

class NativeAdLoadListener(
    val owner: NativeAdController,
    val showAfterLoad: Boolean,
    val request: AdRequest
) : MaxNativeAdListener() {

    override fun onNativeAdLoaded(adView: MaxNativeAdView?, ad: MaxAd) {
        // The previous ad is destroyed before being replaced.
        owner.nativeAd?.let { owner.loader?.destroy(it) }
        owner.nativeAd = ad
        owner.loadAd(showAfterLoad, request, false)
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        owner.nativeAd = null
        owner.reset(request)
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        owner.reportMetric(MetricType.Click, null)
    }
}
