/*
 * Shows a single Appodeal MREC as a full-screen view drawn by NativeAdRenderer. loadAd checks the
 * frequency cap and calls loadMrec, which starts an AdLoadTimer on its first call. On a later
 * call, once Appodeal has an MREC, it installs callbacks, keeps the view and finishes through the
 * three-argument loadAd, which cancels and clears the timer. showAd renders the kept view.
 * onImpression counts one impression per display and registers a deactivation listener that closes
 * the ad and loads the next. onReset dismisses the rendered view and clears shown.
 */
package app.ads.appodeal

import android.app.Activity
import android.content.Context
import com.appodeal.ads.Appodeal
import com.appodeal.ads.MrecView
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BaseViewAd
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import ads.ImageAsset
import ads.listener.AdIdHolder
import ads.util.AdLoadTimer
import ads.util.AdUtils
import ads.util.NativeAdRenderer
import app.ads.metrics.MetricType

class MrecAd(
    adUnitId: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val maxLoadTime: Long
) : BaseViewAd(adUnitId, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow), ImageAsset {

    override val name: String
        get() = AdUtils.label("AppodealBannerFullScreen")

    var mrecView: MrecView? = null
    /**
     * Cleared only by destroy and onReset, so a second impression is counted only after one of
     * those runs.
     */
    var shown: Boolean = false
    var loader: AdLoadTimer? = null

    override fun onImpression(request: AdRequest) {
        // One impression per display: shown is cleared when the ad is closed or dropped.
        if (!shown) {
            shown = true
            super.onImpression(request)
        }
        // A deactivation listener is registered once per ad.
        MrecDeactiveListener(this, request).run {
            with(WeldeRoAd) {
                // Equality is by owner identity, so a listener already added for this ad matches
                // the new one and no duplicate is added.
                if (!listeners.contains(this@run)) {
                    listeners.add(this@run)
                }
            }
        }
    }

    override fun loadAd(request: AdRequest, isAutoLoad: Boolean) {
        if (!isFrequencyAllowed()) {
            rejectByFrequency(request, true)
            return
        }
        val context = request.context
        reportMetric(MetricType.Pa_Requests, null)
        loadMrec(isAutoLoad, context, request)
    }

    override fun loadAd(isAutoLoad: Boolean, request: AdRequest, isFullScreen: Boolean) {
        loader?.cancel()
        loader = null
        super.loadAd(isAutoLoad, request, isFullScreen)
    }

    override fun destroy(request: AdRequest) {
        shown = false
        super.destroy(request)
    }

    /**
     * Unlike onReset, this neither dismisses the rendered view nor clears shown.
     */
    override fun reset(request: AdRequest) {
        mrecView = null
        loader?.cancel()
        loader = null
        super.reset(request)
    }

    override fun onReset() {
        mrecView?.let { NativeAdRenderer.dismiss(it) }
        mrecView = null
        shown = false
        loader?.cancel()
        loader = null
    }

    override fun showAd(request: AdRequest) {
        showListener = request.adShowedListener
        // Requires a loaded view, the frequency cap and busy; Appodeal.show needs an Activity
        // context, but rendering through NativeAdRenderer happens with any context.
        if (mrecView != null && isFrequencyAllowed() && busy) {
            val context = request.context
            mrecView?.run {
                if (context is Activity) {
                    Appodeal.show(context, Appodeal.MREC, partnerId)
                }
                NativeAdRenderer.render(context, this, MrecRenderCallback(this@MrecAd, request, context))
            }
            loadCallback?.onLoadResult(null, false)
        } else {
            notifyShowError(showListener, if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY)
        }
    }

    fun loadMrec(isAutoLoad: Boolean, context: Context, request: AdRequest) {
        if (loader == null) {
            WeldeRoAd.run {
                Appodeal.initialize(context, AdIdHolder.getAdId(), Appodeal.MREC)
            }
            loader = AdLoadTimer(maxLoadTime, MrecFullScreenLoadSuccess(this, isAutoLoad, context, request), MrecFullScreenLoadFailure(this, isAutoLoad, context, request))
            loader?.start()
        } else {
            if (Appodeal.isLoaded(Appodeal.MREC)) {
                // Callbacks are installed only once an MREC is loaded; the three-argument loadAd
                // then ends the load and clears the timer.
                Appodeal.setMrecCallbacks(MrecFullScreenCallbacks(this))
                mrecView = Appodeal.getMrecView(context)
                loadAd(isAutoLoad, request, true)
            } else {
                loader?.run {
                    if (this.finished) {
                        reset(request)
                    }
                }
            }
        }
    }
}
