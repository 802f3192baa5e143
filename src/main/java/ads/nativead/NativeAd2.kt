/*
 * Native ad placement that loads a NativeAdPayload from its AdConfig data and later attaches that
 * payload's view to the request's container. loadAd first checks the frequency limit. It then
 * either reuses a payload already held, or shows a shimmer placeholder sized by the request's ad
 * tag and creates and loads a new payload. showAd consumes the held payload: it adds the view,
 * binds it, records the impression, clears nativeAd and may start the next load at once. Both
 * paths finish through base class helpers for load results, show errors and frequency rejection.
 */
package ads.nativead

import ads.AbstractNativeAdAdapter
import ads.util.AdUtils
import android.widget.TextView
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import model.AdConfig
import kotlinx.coroutines.launch

// --------------------------------------------------
// Native Ads
// --------------------------------------------------
class NativeAd2(
    id: String,
    refresh: Long,
    impressionLimit: Long,
    impressionInterval: Long,
    val config: AdConfig?
) :
    AbstractNativeAdAdapter(id, refresh, impressionLimit, impressionInterval) {

    /**
     * Holds the payload that is loaded but not yet shown; while it is non-null, loadAd reports a
     * result instead of loading again, and showAd sets it back to null after a display.
     */
    var nativeAd: NativeAdPayload? = null

    /**
     * Test ads report ready, which also stops reportMetric from dispatching metrics for this unit;
     * a null config counts as not ready.
     */
    override fun isReadyToShow(): Boolean {
        return config?.data?.isTestAd ?: false
    }

    override fun showAd(request: AdRequest) {
        val view = request.view
        val context = request.context
        showListener = request.adShowedListener
        val adModelView = nativeAd
        if (isFrequencyAllowed() && adModelView != null) {
            if (view != null) {
                view.let {
                    val adView = adModelView.adView

                    // Set only from the load callback after the ad view is added; if it is still
                    // null afterwards, a show error is sent below.
                    var adLoaderDeferred: Unit? = null
                    if (adView != null) {
                        it.addView(adView)
                        val nativeAd = nativeAd
                        if (nativeAd != null) {
                            // The payload is bound with the ad_body view found inside its own ad
                            // view, together with the container.
                            val titleView: TextView = adView.findViewById(R.id.ad_body)
                            nativeAd.bind(request, titleView, view)
                        }
                        onImpression(request)
                        // Clearing the payload after the impression means the next loadAd builds a
                        // new payload instead of reporting this shown one as loaded.
                        this@NativeAd2.nativeAd = null
                        if (request.isAllowLoadNext) {
                            // The follow-up load uses a new request built only from the context,
                            // not the original request's view or listener.
                            val copyRequest = AdRequest.Builder(context).build()
                            loadAd(copyRequest)
                            adLoaderDeferred = loadCallback?.onLoadResult(null, true)
                        } else {
                            adLoaderDeferred = loadCallback?.onLoadResult(null, false)
                        }
                    }

                    if (adLoaderDeferred == null) {
                        notifyShowError(showListener, ErrorCode.SHOW_ERROR)
                    }
                }

            } else {
                showListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
            }
        } else {
            view?.removeAllViews()
            // Reaching this point with the frequency allowed means no payload was held, which is
            // reported as SHOW_ERROR; otherwise the frequency cap is the reason.
            val error = if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY
            notifyShowError(showListener, error)
        }
        // Runs on every path that has a view, including the error paths above.
        view?.let { postWhenVisible(it, request) }
    }

    override fun loadAd(request: AdRequest, force: Boolean) {
        if (isFrequencyAllowed()) {
            val view = request.view
            val context = request.context
            // A held payload is reported through handleLoadResult with false as its last argument,
            // instead of being loaded again.
            if (nativeAd != null) {
                handleLoadResult(force, request, false)
            } else {
                if (view != null) {
                    // Tiny and Small share the small shimmer layout, Medium has its own layout,
                    // and every other tag falls through to the big one.
                    val resId = when (AdUtils.adTag(request)) {
                        BannerAdRequest.AdTag.Tiny, BannerAdRequest.AdTag.Small -> R.layout.weldero_shimmer_native_small
                        BannerAdRequest.AdTag.Medium -> R.layout.weldero_shimmer_native_medium
                        else -> R.layout.weldero_shimmer_native_big
                    }
                    showShimmer(context, view, resId, AdUtils.getCtaColor(request), AdUtils.getBackgroundRes(request))
                }
                val nativeConfig = config?.data
                // Without config data no payload can be built, so the load fails at once.
                if (nativeConfig == null) {
                    onLoadFailed(request)
                } else {
                    val payload = NativeAdPayload(this, request.context, nativeConfig)
                    // The payload is stored before loading starts, so a later loadAd call sees a
                    // held payload and goes to handleLoadResult rather than creating a second one.
                    nativeAd = payload
                    payload.load(request)
                    loadAdUnit(this, force, request)
                }
            }
        } else {
            // Over the frequency limit, no shimmer is shown and nothing is loaded; the request
            // goes to the base rejection handler.
            rejectByFrequency(request, true)
        }
    }

    /**
     * Reload work runs as a RefreshJob for this unit, launched on WeldeRoAd's main scope.
     */
    override fun scheduleReload() {
        WeldeRoAd.mainScope.launch { RefreshJob(this@NativeAd2) }
    }

}
