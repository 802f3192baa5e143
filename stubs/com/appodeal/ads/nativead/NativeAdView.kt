// Stand-in for the Appodeal SDK: the native ad container; registerView binds an ad to it.
package com.appodeal.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd

open class NativeAdView : FrameLayout {
    var nativeAd: NativeAd? = null
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    open fun registerView(nativeAd: NativeAd, placement: String) {
        this.nativeAd = nativeAd
        setOnClickListener { Appodeal.nativeClicked() }
        Handler(Looper.getMainLooper()).post { Appodeal.nativeShown() }
    }
}
