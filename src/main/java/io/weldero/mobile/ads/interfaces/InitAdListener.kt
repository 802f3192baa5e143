/*
 * Tells the app that SDK initialisation finished, or with which error.
 */
package io.weldero.mobile.ads.interfaces

import io.weldero.mobile.ads.model.ErrorCode

interface InitAdListener {
    fun onDone()
    fun onError(code: ErrorCode)
}
