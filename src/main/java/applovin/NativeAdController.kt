/*
 * Loads AppLovin MAX native ads through one MaxNativeAdLoader kept on the adapter, but only after
 * a frequency check and a partner-requests metric. It shows them by rendering the stored MaxAd
 * into a fresh MaxNativeAdView placed in the request's container. Each load installs a new
 * listener carrying that request and its force flag. nativeAd is only read in this class.
 */
package applovin

import ads.AbstractNativeAdAdapter
import app.ads.metrics.MetricType
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.model.ErrorCode

/** The AppLovin MAX native adapter: loads through a MAX native loader and shows in the app's view. */
class NativeAdController(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AbstractNativeAdAdapter(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {
    var nativeAd: MaxAd? = null
    var loader: MaxNativeAdLoader? = null

    override fun loadAd(request: AdRequest, force: Boolean) {
        if (!isFrequencyAllowed()) {
            rejectByFrequency(request, true)
            return
        }
        reportMetric(MetricType.Pa_Requests, null)
        // One loader per adapter, so a new load can destroy the ad it replaces.
        val maxLoader = loader ?: MaxNativeAdLoader(partnerId, request.context).also { loader = it }
        maxLoader.setNativeAdListener(NativeAdLoadListener(this, force, request))
        maxLoader.loadAd()
    }

    override fun showAd(request: AdRequest) {
        showListener = request.adShowedListener
        val container = request.view
        val ad = nativeAd
        val adView = MaxNativeAdView(request.context)
        // A cap, a missing ad or a failed render each clear the container and report an error. The
        // code is REJECT_BY_FREQUENCY only when the cap is what blocks; otherwise it is
        // SHOW_ERROR.
        if (!isFrequencyAllowed() || ad == null || loader?.render(adView, ad) != true) {
            container?.removeAllViews()
            notifyShowError(showListener, if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY)
        } else if (container == null) {
            showListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
        } else {
            container.removeAllViews()
            container.addView(adView)
            onImpression(request)
        }
        // postWhenVisible runs for any non-null container, whether the show succeeded or failed.
        container?.let { postWhenVisible(it, request) }
    }
}
