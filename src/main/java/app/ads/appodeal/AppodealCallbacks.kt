/*
 * Bridges Appodeal's interstitial and rewarded callback interfaces to the adapter's load-failure,
 * impression, show-failure, click-metric and destroy steps. Each step is tied to the request that
 * loaded the ad. The two Runnable classes re-run loadReward with the arguments fixed at
 * construction, whichever of them the timer fires.
 */
package app.ads.appodeal

import android.content.Context
import app.ads.metrics.MetricType
import io.weldero.mobile.ads.base.AdRequest

/** Appodeal's interstitial events for the adapter that loaded it. */
class InterstitialCallbacks(
    private val ad: AppodealInterstitialAd,
    private val request: AdRequest,
    context: Context,
) : com.appodeal.ads.InterstitialCallbacks {
    override fun onFailedToLoad() = ad.onLoadFailed(request)
    override fun onShown() = ad.onImpression(request)
    override fun onShowFailed() = ad.onShowFailed(request)
    override fun onClicked() = ad.reportMetric(MetricType.Click, null)
    override fun onClosed() = ad.destroy(request)
}

/** Appodeal's rewarded video events for the adapter that loaded it. */
class RewardCallbacks(
    private val ad: RewardAd,
    private val request: AdRequest,
    context: Context,
) : com.appodeal.ads.RewardedVideoCallbacks {
    /**
     * Set by onFinished and read in onClosed. The hide event therefore reports true only if
     * Appodeal said the video finished before it closed.
     */
    private var finished = false

    override fun onFailedToLoad() = ad.onLoadFailed(request)
    override fun onShown() = ad.onImpression(request)
    override fun onShowFailed() = ad.onShowFailed(request)
    override fun onClicked() = ad.reportMetric(MetricType.Click, null)

    override fun onFinished() {
        finished = true
    }

    override fun onClosed() {
        // Read before destroy, so the listener in place at close is the one told, whatever destroy
        // does to the field.
        val listener = ad.showListener
        ad.destroy(request)
        listener?.onAdHide(finished)
    }
}

// The reward load timer's callbacks: each looks again whether Appodeal has loaded.
class RewardLoadSuccess(ad: RewardAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadReward(isAutoLoad, context, request) })
class RewardLoadFailure(ad: RewardAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadReward(isAutoLoad, context, request) })
