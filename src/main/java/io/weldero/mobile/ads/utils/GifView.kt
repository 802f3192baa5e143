package io.weldero.mobile.ads.utils

import ads.fetch.NativeAdHolder
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** An ImageView for GIF urls: it shows the GIF's first frame. */
class GifView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    /**
     * The url goes to a new NativeAdHolder bound to this view.
     */
    fun loadGif(url: String) = NativeAdHolder(this).execute(url)
}
