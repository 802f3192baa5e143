package io.weldero.mobile.ads.interfaces

import io.weldero.mobile.ads.model.ErrorCode

interface AdShowedListener {
    fun onAdShowed()
    // rewarded is null for ads that give no reward, else whether the reward was earned.
    fun onAdHide(rewarded: Boolean?)
    /**
     * Codes include NO_VIEW_TO_ATTACH when the request had no container.
     */
    fun onError(code: ErrorCode)
}
