/*
 * Tells the app whether an ad unit loaded, or why not.
 */
package io.weldero.mobile.ads.interfaces

import io.weldero.mobile.ads.model.ErrorCode

interface AdLoaderListener {
    fun onLoaded()
    fun onError(code: ErrorCode)
}
