package io.weldero.mobile.ads.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

/** Base of the adapters that fetch a partner's assets and draw them into the app's view. */
abstract class AssetEntry(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AdBase(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {
    // True once the partner answered with assets to show.
    var loaded = false

    companion object {
        // Holds the container's place, at the given size, while the assets load.
        fun showPlaceholder(context: Context, container: ViewGroup, style: Int, width: Int, height: Int) {
            // Cleared first, so the placeholder is its only child.
            container.removeAllViews()
            // Inflated without attaching, then added at the given size; -1 is MATCH_PARENT.
            container.addView(LayoutInflater.from(context).inflate(style, container, false), width, height)
        }
    }
}
