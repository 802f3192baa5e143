package io.weldero.mobile.ads.base

import android.content.Context
import android.view.ViewGroup
import io.weldero.mobile.ads.R

/** Base of the adapters that show a partner's view, in the app's container or full screen. */
abstract class BaseViewAd(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AdBase(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    // Holds the container's place while the view loads: a placeholder of the tag's size and height.
    fun attach(context: Context, container: ViewGroup, size: Int, placement: String, tag: BannerAdRequest.AdTag?) {
        // Big and Medium get their own placeholders; any other tag, or none, gets the small one.
        showShimmer(context, container, when (tag) {
            BannerAdRequest.AdTag.Big -> R.layout.weldero_shimmer_native_big
            BannerAdRequest.AdTag.Medium -> R.layout.weldero_shimmer_native_medium
            else -> R.layout.weldero_shimmer_native_small
        }, -1, -1)
        // Only the first child's height becomes size; an empty container is left as it is.
        container.getChildAt(0)?.apply {
            layoutParams = layoutParams.apply { height = size }
        }
    }
}
