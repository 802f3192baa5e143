/*
 * Loads and shows an Appodeal banner or MREC inside a container supplied by the caller, picking
 * the format from the request's ad tag. loadAd checks the frequency cap, sets the size flag and
 * callbacks, then hands off to loadBanner or loadMrec. On their first call these start an
 * AdLoadTimer. A later call, with the timer still set, checks whether Appodeal has the format
 * loaded, stores its view in bannerView and passes the unit on through AdBase.loadAdUnit. showAd
 * then places bannerView in the request's container, and the reset paths drop the view and cancel
 * the timer so the next load starts a fresh timer.
 */
package app.ads.appodeal

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinSdkUtils
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerView
import com.appodeal.ads.MrecView
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BaseViewAd
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import ads.listener.AdIdHolder
import ads.util.AdLoadTimer
import ads.util.AdUtils
import app.ads.metrics.MetricType

class BannerAd(
    adUnitId: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val maxLoadTime: Long
) :
    BaseViewAd(adUnitId, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    override val name: String
        get() = AdUtils.label("AppodealBanner")

    /**
     * Set only once Appodeal reports the format loaded; showAd refuses to show while it is null.
     */
    var bannerView: FrameLayout? = null
    /**
     * Non-null means a load is under way: loadBanner and loadMrec branch on it, so every path that
     * ends a load cancels and clears it.
     */
    var loader: AdLoadTimer? = null

    override fun loadAd(request: AdRequest, isAutoLoad: Boolean) {
        if (!isFrequencyAllowed()) {
            rejectByFrequency(request, true)
            return
        }
        val context = request.context
        request.view?.run {
            // Skipped when the request has no container view; the same ad tag also sets the 728x90
            // flag below, which is true only for Medium.
            attach(context, this, AdUtils.bannerSize(request), AdUtils.placementName(request), AdUtils.adTag(request))
        }
        // 设置尺寸
        Appodeal.set728x90Banners(AdUtils.adTag(request) == BannerAdRequest.AdTag.Medium)
        reportMetric(MetricType.Pa_Requests, null)
        // 加载
        if (AdUtils.adTag(request) == BannerAdRequest.AdTag.Big) {
            // The Big tag loads an MREC and every other tag a standard banner; the matching
            // callbacks are installed before loading starts.
            Appodeal.setMrecCallbacks(MrecCallbacks(this))
            loadMrec(isAutoLoad, context, request)
        } else {
            Appodeal.setBannerCallbacks(BannerCallbacks(this))
            loadBanner(isAutoLoad, context, request)
        }
    }

    /**
     * Cancels and drops the timer before the base load, so the next call to loadBanner or loadMrec
     * starts a fresh one.
     */
    override fun loadAd(isAutoLoad: Boolean, request: AdRequest, isFullScreen: Boolean) {
        loader?.cancel()
        loader = null
        super.loadAd(isAutoLoad, request, isFullScreen)
    }

    /**
     * Clears the view and the timer before the base reset; onReset does the same without calling
     * the base.
     */
    override fun reset(request: AdRequest) {
        bannerView = null
        loader?.cancel()
        loader = null
        super.reset(request)
    }

    override fun onReset() {
        bannerView = null
        loader?.cancel()
        loader = null
    }

    override fun showAd(request: AdRequest) {
        val parentView = request.view
        showListener = request.adShowedListener
        val context = request.context
        // Shows only when a view is loaded, the frequency cap allows it and busy is set; otherwise
        // the listener gets REJECT_BY_FREQUENCY if the cap is the reason, else SHOW_ERROR, and the
        // container is emptied.
        if (bannerView != null && isFrequencyAllowed() && busy) {
            if (parentView != null) {
                // 移除先前存在的view
                parentView.removeAllViews()
                parentView.addView(bannerView)
                val layoutParams = bannerView?.layoutParams
                layoutParams?.run {
                    // Width always fills the screen in pixels, while height follows the tag; for
                    // example, a Medium request on a screen of density 3 gets 100 dp, which is 300
                    // px.
                    width = context.resources.displayMetrics.widthPixels
                }
                layoutParams?.run {
                    height = when (AdUtils.adTag(request)) {
                        BannerAdRequest.AdTag.Big -> AppLovinSdkUtils.dpToPx(context, 250)
                        BannerAdRequest.AdTag.Medium -> AppLovinSdkUtils.dpToPx(context, 100)
                        else -> AppLovinSdkUtils.dpToPx(context, 60)
                    }
                }
                bannerView?.layoutParams = layoutParams
                bannerView?.visibility = View.VISIBLE
                // Appodeal.show is called only with an Activity; with any other context the view
                // is still attached and the impression still counted.
                if (context is Activity) {
                    when (bannerView) {
                        is MrecView -> {
                            Appodeal.show(context, Appodeal.MREC, partnerId)
                        }
                        is BannerView -> {
                            Appodeal.show(context, Appodeal.BANNER_VIEW, partnerId)
                        }
                        else -> {
                        }
                    }
                }
                hideShimmer(request.context, parentView)
                onImpression(request)
            } else {
                MissingViewHandler(this)
            }
            // Reached whether or not the request carried a container.
            loadCallback?.onLoadResult(null, false)
        } else {
            notifyShowError(showListener, if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY)
            parentView?.removeAllViews()
        }
        // Runs after both success and failure, for any request that has a container.
        parentView?.let {
            postWhenVisible(it, request)
        }
    }

    /**
     * The first call initializes Appodeal for banners and starts the timer, with success and
     * failure handlers bound to the same arguments; calls made while the timer is set poll
     * isLoaded instead.
     */
    fun loadBanner(isAutoLoad: Boolean, context: Context, request: AdRequest) {
        if (loader == null) {
            WeldeRoAd.run {
                Appodeal.initialize(context, AdIdHolder.getAdId(), Appodeal.BANNER_VIEW)
            }
            loader = AdLoadTimer(maxLoadTime, BannerLoadSuccess(this, isAutoLoad, context, request), BannerLoadFailure(this, isAutoLoad, context, request))
            loader?.start()
        } else {
            if (Appodeal.isLoaded(Appodeal.BANNER_VIEW)) {
                // The view is fetched from Appodeal only here, with the caller's context.
                bannerView = Appodeal.getBannerView(context)
                AdBase.loadAdUnit(this, isAutoLoad, request)
            } else {
                loader?.run {
                    // Resets only once the timer has finished; until then the next tick looks again.
                    if (this.finished) {
                        reset(request)
                    }
                }
            }
        }
    }

    /**
     * Same flow as loadBanner for the MREC format, including the reset that waits for the timer to
     * finish.
     */
    fun loadMrec(isAutoLoad: Boolean, context: Context, request: AdRequest) {
        if (loader == null) {
            WeldeRoAd.run {
                Appodeal.initialize(context, AdIdHolder.getAdId(), Appodeal.MREC)
            }
            loader = AdLoadTimer(maxLoadTime, MrecLoadSuccess(this, isAutoLoad, context, request), MrecLoadFailure(this, isAutoLoad, context, request))
            loader?.start()
        } else {
            if (Appodeal.isLoaded(Appodeal.MREC)) {
                bannerView = Appodeal.getMrecView(context)
                AdBase.loadAdUnit(this, isAutoLoad, request)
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
