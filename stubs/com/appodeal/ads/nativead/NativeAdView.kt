// Stand-in for the Appodeal SDK: the native ad container; registerView makes it answer clicks.
package com.appodeal.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd

open class NativeAdView : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    open fun registerView(nativeAd: NativeAd, placement: String) {
        setOnClickListener { Appodeal.nativeClicked() }
    }
}
