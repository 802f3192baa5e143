// Stand-in for the Unity Ads SDK: init succeeds for a non-blank game id and fails otherwise.
package com.unity3d.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {
    @Volatile
    private var initialized = false

    /**
     * Only INVALID_ARGUMENT exists here; Unity Ads also defines INTERNAL_ERROR and
     * AD_BLOCKER_DETECTED.
     */
    enum class UnityAdsInitializationError {
        INVALID_ARGUMENT,
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun initialize(
        context: Context,
        gameId: String,
        testMode: Boolean,
        listener: IUnityAdsInitializationListener?,
    ) {
        val ok = gameId.isNotBlank()
        Handler(Looper.getMainLooper()).post {
            if (ok) {
                initialized = true
                listener?.onInitializationComplete()
            } else {
                listener?.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "gameId is blank")
            }
        }
    }
}
