package io.weldero.mobile.ads.interfaces

import io.weldero.mobile.ads.base.AdRequest

/**
 * load preloads an ad unit; show shows what is loaded for it, loading first when nothing is.
 */
interface WeldeRoAdController {
    fun load(adUnitId: String, request: AdRequest)
    /**
     * Results come through the request's listeners, not through return values.
     */
    fun show(adUnitId: String, request: AdRequest)
}
