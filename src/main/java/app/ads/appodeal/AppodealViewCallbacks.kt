/*
 * Connects Appodeal's view-ad callbacks and NativeAdRenderer's full-screen events to an adapter.
 * View ads only count clicks and report show failures. Full-screen renders report impression, show
 * failure and close against their own request. CustomNativeAdView inflates the binder's layout
 * into itself and fills its text views before Appodeal registers the ad. Each load Success/Failure
 * pair wraps the same reload call with fixed arguments, so a timer fires a fresh check either way.
 */
package app.ads.appodeal

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import ads.util.NativeAdRenderer
import app.ads.metrics.MetricType
import com.appodeal.ads.NativeAd
import com.appodeal.ads.nativead.NativeAdView
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.NativeAdViewBinder
import io.weldero.mobile.ads.model.ErrorCode

/** Appodeal's events for an ad shown as a view: clicks are counted, a failed show reported. */
open class ViewAdCallbacks(private val ad: AdBase) : com.appodeal.ads.AdCallbacks {
    override fun onClicked() = ad.reportMetric(MetricType.Click, null)
    /**
     * Uses the adapter's showListener at the time of failure, so the error goes to whoever last
     * asked this adapter to show.
     */
    override fun onShowFailed() = ad.notifyShowError(ad.showListener, ErrorCode.SHOW_ERROR)
}

class BannerCallbacks(ad: BannerAd) : ViewAdCallbacks(ad), com.appodeal.ads.BannerCallbacks
class MrecCallbacks(ad: BannerAd) : ViewAdCallbacks(ad), com.appodeal.ads.MrecCallbacks
class MrecFullScreenCallbacks(ad: MrecAd) : ViewAdCallbacks(ad), com.appodeal.ads.MrecCallbacks
class NativeCallbacks(ad: AdBase) : ViewAdCallbacks(ad), com.appodeal.ads.NativeCallbacks

/** A full-screen view's events from NativeAdRenderer. */
open class RenderCallback(private val ad: AdBase, private val request: AdRequest) : NativeAdRenderer.Callback {
    override fun onShown() = ad.onImpression(request)
    override fun onShowFailed() = ad.onShowFailed(request)
    /**
     * Closing the full-screen view hands the request to the adapter's destroy.
     */
    override fun onClosed() = ad.destroy(request)
}

class MrecRenderCallback(ad: MrecAd, request: AdRequest, context: Context) : RenderCallback(ad, request)
class NativeRenderCallback(ad: NativeFullScreenAd, request: AdRequest, context: Context) : RenderCallback(ad, request)

// A banner with no container to show in.
class MissingViewHandler(ad: BannerAd) {
    /**
     * The error is sent at construction, so creating the object is its whole action; with a null
     * showListener it does nothing.
     */
    init {
        ad.showListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
    }
}

/** A native view drawn from an app's own layout, its views named by the binder. */
class CustomNativeAdView(context: Context, private val binder: NativeAdViewBinder) : NativeAdView(context) {
    init {
        // attachToRoot true makes the layout a child of this view, so the findViewById calls in
        // registerView search it.
        LayoutInflater.from(context).inflate(binder.layoutId, this, true)
    }

    override fun registerView(nativeAd: NativeAd, placement: String) {
        // A binder id that is absent from the layout gives null, and the null-safe call then
        // leaves that field unset instead of failing. The icon and media ids are not filled here.
        findViewById<TextView>(binder.titleTextViewId)?.text = nativeAd.title
        findViewById<TextView>(binder.bodyTextViewId)?.text = nativeAd.description
        findViewById<TextView>(binder.callToActionButtonId)?.text = nativeAd.callToAction
        // The text is set before the superclass registers the ad, so the views are complete when
        // Appodeal takes them.
        super.registerView(nativeAd, placement)
    }
}

// The load timers' callbacks: each looks again whether Appodeal has loaded.
class BannerLoadSuccess(ad: BannerAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadBanner(isAutoLoad, context, request) })
class BannerLoadFailure(ad: BannerAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadBanner(isAutoLoad, context, request) })
class MrecLoadSuccess(ad: BannerAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadMrec(isAutoLoad, context, request) })
class MrecLoadFailure(ad: BannerAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadMrec(isAutoLoad, context, request) })
/**
 * The full-screen MREC pairs take an MrecAd, but they call loadMrec just as the banner's MREC
 * pairs do.
 */
class MrecFullScreenLoadSuccess(ad: MrecAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadMrec(isAutoLoad, context, request) })
class MrecFullScreenLoadFailure(ad: MrecAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadMrec(isAutoLoad, context, request) })
class NativeLoadSuccess(ad: NativeFullScreenAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadNative(isAutoLoad, context, request) })
class NativeLoadFailure(ad: NativeFullScreenAd, isAutoLoad: Boolean, context: Context, request: AdRequest) :
    Runnable by Runnable({ ad.loadNative(isAutoLoad, context, request) })
