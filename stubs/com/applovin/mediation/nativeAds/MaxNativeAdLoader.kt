// Stand-in for AppLovin MAX native ads: the loader, its listener and the native ad view.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

class MaxNativeAdView(context: Context) : FrameLayout(context)

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(adView: MaxNativeAdView?, ad: MaxAd) {}

    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}

    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdLoader(private val adUnitId: String, context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val loaded = mutableSetOf<MaxAd>()
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    // Answers on the main looper with an ad of the unit to render; a blank unit id fails.
    fun loadAd() {
        main.post {
            if (adUnitId.isBlank()) {
                listener?.onNativeAdLoadFailed(adUnitId, MaxError())
            } else {
                listener?.onNativeAdLoaded(null, MaxAd(adUnitId).also { loaded += it })
            }
        }
    }

    // Draws an ad this loader loaded and has not destroyed; a click on the view reaches the listener.
    fun render(view: MaxNativeAdView, ad: MaxAd): Boolean {
        if (ad !in loaded) return false
        view.removeAllViews()
        view.addView(TextView(view.context).apply { text = "MAX native ad of ${ad.adUnitId}" })
        view.setOnClickListener { listener?.onNativeAdClicked(ad) }
        return true
    }

    fun destroy(ad: MaxAd) {
        loaded -= ad
    }
}
