/*
 * Loads a single Appodeal native ad, puts a placeholder in the caller's container while it loads,
 * then renders the ad into a layout chosen by request size. loadAd shows a shimmer or loading view
 * and calls startLoad. startLoad initializes Appodeal and arms an AdLoadTimer whose callbacks
 * re-enter it until an ad is taken or the timer finishes. showAd inflates the view, binds nativeAd
 * to it and may start the next load at once. nativeAd and loadTimer are the shared state, and
 * reset and onReset clear both of them.
 */
package app.ads.appodeal

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.nativead.NativeAdView
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.AdBase
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.model.ErrorCode
import ads.AbstractNativeAdAdapter
import ads.listener.AdIdHolder
import ads.util.AdLoadTimer
import ads.util.AdUtils
import ads.util.Logger
import app.ads.metrics.MetricType

class AppodealNativeAd(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val maxLoadTime: Long
) : AbstractNativeAdAdapter(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    /**
     * Holds the one ad taken from Appodeal. While it is non-null, loadAd reports it instead of
     * requesting another.
     */
    var nativeAd: NativeAd? = null
    var loadTimer: AdLoadTimer? = null

    override fun showAd(request: AdRequest) {
        showListener = request.adShowedListener

        val container = request.view
        val activity = request.context

        // On refusal, the container is emptied and postWhenVisible is still scheduled, just as
        // after a successful show.
        if (!busy || !isFrequencyAllowed() || nativeAd == null) {
            container?.removeAllViews()
            if (isFrequencyAllowed()) {
                notifyShowError(showListener, ErrorCode.SHOW_ERROR)
            } else {
                notifyShowError(showListener, ErrorCode.REJECT_BY_FREQUENCY)
            }
            if (container != null) {
                postWhenVisible(container, request)
            }
            return
        }

        val layoutType = AdUtils.getSizeType(request)

        // Medium and Big get their own layouts. Custom uses CustomNativeAdView only when a
        // NativeAdRequest supplies a binder. Every other case, including Custom without a binder,
        // uses the small layout.
        val view: NativeAdView = when (layoutType) {
            NativeAdRequest.Type.Medium -> LayoutInflater.from(activity)
                .inflate(R.layout.weldero_appodeal_native_medium, null) as NativeAdView
            NativeAdRequest.Type.Big -> LayoutInflater.from(activity)
                .inflate(R.layout.weldero_appodeal_native_big, null) as NativeAdView
            NativeAdRequest.Type.Custom -> {
                val binder = if (request is NativeAdRequest) request.nativeAdViewBinder else null
                if (binder != null) {
                    CustomNativeAdView(activity, binder)
                } else {
                    LayoutInflater.from(activity)
                        .inflate(R.layout.weldero_appodeal_native_small, null) as NativeAdView
                }
            }
            else -> LayoutInflater.from(activity)
                .inflate(R.layout.weldero_appodeal_native_small, null) as NativeAdView
        }

        container?.apply {
            val ad = nativeAd
            if (ad != null) {
                // Custom views are left unstyled. For the built-in layouts, -1 from getCtaColor or
                // getBackgroundRes keeps the layout's own look. Any other tint colors both the
                // call-to-action button and the ads label.
                if (AdUtils.getSizeType(request) != NativeAdRequest.Type.Custom) {
                    val backgroundTint = AdUtils.getCtaColor(request)
                    if (backgroundTint != -1) {
                        view.findViewById<Button>(R.id.ad_call_to_action)?.let { btn ->
                            btn.backgroundTintList = ColorStateList.valueOf(backgroundTint)
                        }
                        view.findViewById<TextView>(R.id.tv_ads)?.let { tvAds ->
                            tvAds.backgroundTintList = ColorStateList.valueOf(backgroundTint)
                        }
                    }
                    val backgroundRes = AdUtils.getBackgroundRes(request)
                    if (backgroundRes != -1) {
                        view.setBackgroundResource(backgroundRes)
                    }
                }
                // The view is attached first, then registerView binds the ad with partnerId. After
                // that the impression is recorded and the loading shimmer is removed.
                addView(view)
                view.registerView(ad, partnerId)
                onImpression(request)
                hideShimmer(request.context, this)
                // With isAllowLoadNext, a fresh request built from the activity starts the next
                // load straight away and loadCallback is told true. Otherwise it is told false.
                if (request.isAllowLoadNext) {
                    loadAd(AdRequest(AdRequest.Builder(activity)), false)
                    loadCallback?.onLoadResult(null, true)
                } else {
                    loadCallback?.onLoadResult(null, false)
                }
            } else {
                notifyShowError(showListener, ErrorCode.SHOW_ERROR)
            }
        } ?: run {
            showListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
        }

        if (container != null) {
            postWhenVisible(container, request)
        }
    }

    override fun loadAd(request: AdRequest, restartOnError: Boolean) {
        if (!isFrequencyAllowed()) {
            rejectByFrequency(request, true)
            return
        }

        val container = request.view
        val activity = request.context

        // A held ad is reported through handleLoadResult without a new Appodeal request.
        if (nativeAd != null) {
            handleLoadResult(restartOnError, request, false)
            return
        }

        // Before loading, a placeholder fills the container: a shimmer layout for the size type,
        // using the request's CTA color and background. For Custom, the binder's loadingView
        // replaces the container's children instead. Custom with no binder or no loadingView shows
        // nothing.
        if (container != null) {
            when (AdUtils.getSizeType(request)) {
                NativeAdRequest.Type.Medium -> showShimmer(
                    activity,
                    container,
                    R.layout.weldero_shimmer_native_medium,
                    AdUtils.getCtaColor(request),
                    AdUtils.getBackgroundRes(request)
                )
                NativeAdRequest.Type.Big -> showShimmer(
                    activity,
                    container,
                    R.layout.weldero_shimmer_native_big,
                    AdUtils.getCtaColor(request),
                    AdUtils.getBackgroundRes(request)
                )
                NativeAdRequest.Type.Custom -> {
                    val binder = if (request is NativeAdRequest) request.nativeAdViewBinder else null
                    binder?.loadingView?.let { loadingView ->
                        container.removeAllViews()
                        container.addView(loadingView)
                    }
                }
                else -> showShimmer(
                    activity,
                    container,
                    R.layout.weldero_shimmer_native_small,
                    AdUtils.getCtaColor(request),
                    AdUtils.getBackgroundRes(request)
                )
            }
        }

        reportMetric(MetricType.Pa_Requests, null)
        startLoad(restartOnError, activity, request)
    }

    private fun startLoad(restartOnError: Boolean, activity: Context, request: AdRequest) {
        // A null timer marks the first entry, which initializes Appodeal for native ads. The
        // timer's callbacks re-enter this method, so later calls check whether Appodeal has an ad.
        if (loadTimer == null) {
            Appodeal.initialize(activity, AdIdHolder.getAdId(), Appodeal.NATIVE)
            Logger.log("maxLoadTime : $maxLoadTime")
            loadTimer = AdLoadTimer(
                maxLoadTime,
                { startLoad(restartOnError, activity, request) },
                { startLoad(restartOnError, activity, request) }
            )
            loadTimer?.start()
        } else if (Appodeal.isLoaded(Appodeal.NATIVE)) {
            Appodeal.setNativeCallbacks(NativeCallbacks(this))
            // Only one ad is asked for. An empty list leaves nativeAd null and falls to the
            // failure branch.
            nativeAd = Appodeal.getNativeAds(1).firstOrNull()
            if (nativeAd != null) {
                Logger.log("updateWhenAdLoaded")
                AdBase.loadAdUnit(this, restartOnError, request)
            } else {
                Logger.log("updateWhenAdLoadFailed 1")
                // A failure releases the request only once the timer has finished; until then
                // the next tick looks again.
                if (loadTimer?.finished == true) {
                    reset(request)
                }
            }
        } else {
            // Appodeal reports nothing loaded. The same rule applies as above: reset only once the
            // timer has finished.
            Logger.log("updateWhenAdLoadFailed 2")
            if (loadTimer?.finished == true) {
                reset(request)
            }
        }
    }

    /**
     * Stops and drops the timer before the base class takes over, so the next startLoad begins
     * with a fresh initialize and timer.
     */
    override fun loadAd(restartOnError: Boolean, request: AdRequest, incrementCounter: Boolean) {
        loadTimer?.cancel()
        loadTimer = null

        super.loadAd(restartOnError, request, incrementCounter)
    }

    override fun reset(request: AdRequest) {
        // Clearing nativeAd makes the next loadAd request a new ad rather than reuse the old one.
        nativeAd = null
        loadTimer?.cancel()
        loadTimer = null
        super.reset(request)
    }

    /**
     * Clears the same state as reset, but neither calls into the base class nor detaches Appodeal
     * callbacks.
     */
    override fun onReset() {
        nativeAd = null
        loadTimer?.cancel()
        loadTimer = null
    }

    override val name: String get() {
        return AdUtils.label("AppodealNative")
    }
}
