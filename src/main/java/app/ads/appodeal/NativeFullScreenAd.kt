/*
 * Loads one Appodeal native ad into a freshly inflated NativeAdView and shows it full screen
 * through NativeAdRenderer. loadAd checks the frequency cap and either reuses an ad it already
 * holds or inflates the layout and calls loadNative. loadNative starts an AdLoadTimer first, and
 * on later calls takes one native ad from Appodeal once the format is loaded. nativeAd serves as
 * the presence flag for hasAd and showAd, and the reset paths clear it along with the timer.
 * onImpression registers a deactivation listener that closes the ad and loads the next.
 */
package app.ads.appodeal

import android.content.Context
import android.view.LayoutInflater
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.nativead.NativeAdView
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import ads.AbstractAdAdapter
import ads.listener.AdIdHolder
import ads.util.AdLoadTimer
import ads.util.AdUtils
import ads.util.NativeAdRenderer

/**
 * Full-screen native ad that holds one native ad at a time, inflated into its own view; maxLoadTime
 * sets the load timer's duration.
 */
class NativeFullScreenAd(
    adUnitId: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val maxLoadTime: Long
) :
    AbstractAdAdapter(adUnitId, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    override val name: String
        get() = AdUtils.label("AppodealNativeFullScreen")

    var nativeView: NativeAdView? = null
    var nativeAd: NativeAd? = null
    var loader: AdLoadTimer? = null

    /**
     * Needs busy set in addition to the base checks.
     */
    override fun canShow(): Boolean {
        return busy && super.canShow()
    }

    override fun hasAd(): Boolean {
        return nativeAd != null
    }

    override fun onImpression(request: AdRequest) {
        super.onImpression(request)
        // One listener per ad: the contains check finds the one an earlier impression added.
        NativeDeactiveListener(this, request).run {
            with(WeldeRoAd) {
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
        // An ad already held skips inflation and loading and goes straight to the load result.
        if (hasAd()) {
            handleLoadResult(isAutoLoad, request, false)
            return
        }
        // Inflated with no parent, and it replaces any earlier view, so each new load gets its own
        // view.
        nativeView = LayoutInflater.from(context).inflate(R.layout.weldero_appodeal_native_full, null) as NativeAdView
        loadNative(isAutoLoad, context, request)
    }

    /**
     * Keeps nativeView; only onReset dismisses it through NativeAdRenderer.
     */
    override fun reset(request: AdRequest) {
        nativeAd = null
        loader?.cancel()
        loader = null
        super.reset(request)
    }

    override fun loadAd(isAutoLoad: Boolean, request: AdRequest, isFullScreen: Boolean) {
        loader?.cancel()
        loader = null
        super.loadAd(isAutoLoad, request, isFullScreen)
    }

    override fun onReset() {
        nativeView?.let { NativeAdRenderer.dismiss(it) }
        nativeAd = null
        loader?.cancel()
        loader = null
    }

    override fun showAd(request: AdRequest) {
        showListener = request.adShowedListener
        // registerView binds the held ad to the view before rendering; on failure the code is
        // REJECT_BY_FREQUENCY when the cap blocks, otherwise SHOW_ERROR.
        if (canShow() && hasAd()) {
            val context = request.context
            nativeView?.let { view ->
                nativeAd?.let {
                    view.registerView(it, partnerId)
                }
                NativeAdRenderer.render(context, view, NativeRenderCallback(this, request, context))
            }
            loadCallback?.onLoadResult(null, false)
        } else {
            notifyShowError(showListener, if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY)
        }
    }

    fun loadNative(isAutoLoad: Boolean, context: Context, request: AdRequest) {
        if (loader == null) {
            WeldeRoAd.run {
                Appodeal.initialize(context, AdIdHolder.getAdId(), Appodeal.NATIVE)
            }
            loader = AdLoadTimer(maxLoadTime, NativeLoadSuccess(this, isAutoLoad, context, request), NativeLoadFailure(this, isAutoLoad, context, request))
            loader?.start()
        } else {
            if (Appodeal.isLoaded(Appodeal.NATIVE)) {
                Appodeal.setNativeCallbacks(NativeCallbacks(this))
                // Asks Appodeal for at most one ad; a null first element is treated like a format
                // that is not loaded yet.
                nativeAd = Appodeal.getNativeAds(1).firstOrNull()
                if (nativeAd != null) {
                    AdBase.loadAdUnit(this, isAutoLoad, request)
                } else {
                    loader?.run {
                        // Resets only once the timer has finished; until then the next tick looks
                        // again.
                        if (this.finished) {
                            reset(request)
                        }
                    }
                }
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
