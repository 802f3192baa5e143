// Stand-in for the Appodeal SDK: the per-ad-type callback interfaces.
package com.appodeal.ads

// The events every ad type reports; the project's callbacks implement them.
interface AdCallbacks {
    fun onFailedToLoad() {}
    fun onShown() {}
    fun onShowFailed() {}
    fun onClicked() {}
}

interface InterstitialCallbacks : AdCallbacks {
    fun onClosed() {}
}

interface RewardedVideoCallbacks : AdCallbacks {
    fun onFinished() {}
    fun onClosed() {}
}

interface BannerCallbacks : AdCallbacks

interface MrecCallbacks : AdCallbacks

interface NativeCallbacks : AdCallbacks
