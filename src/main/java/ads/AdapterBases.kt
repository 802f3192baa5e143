package ads

import io.weldero.mobile.ads.base.AdBase

/** Base of the full-screen and native adapters. */
abstract class AbstractAdAdapter(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AdBase(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {
    /**
     * These flags are process-wide and shared by every adapter, whatever its type.
     */
    companion object {
        // True while a full-screen ad is on screen.
        @JvmField
        var impressionShowing = false
        var loggingEnabled = false
    }
}

/** Base of the rewarded adapters. */
abstract class BaseRewardAd(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AdBase(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow)

/** A full-screen ad drawn from an image or view, which answers onAdHide when closed. */
interface ImageAsset

/** Base of the native adapters that draw into the request's view. */
abstract class AbstractNativeAdAdapter(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
) : AdBase(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {
    // Drops what the adapter holds so that the next load fetches anew.
    open fun scheduleReload() {}
}
