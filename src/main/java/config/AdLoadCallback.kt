package config

import io.weldero.mobile.ads.base.AdBase

/**
 * Told when an adapter has loaded (error is the adapter) or is done with its ad (error is null);
 * success says whether a follow-up load was started.
 */
interface AdLoadCallback {
    /**
     * Callers tell the two cases apart only by whether error is null.
     */
    fun onLoadResult(error: AdBase?, success: Boolean)
}
