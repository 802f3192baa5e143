// Stand-in for the Appodeal SDK: initialize "loads" the requested ad types, show answers the callbacks.
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.appodeal.ads.utils.Log

object Appodeal {
    const val INTERSTITIAL = 3
    const val BANNER_VIEW = 64
    const val REWARDED_VIDEO = 128
    const val MREC = 256
    const val NATIVE = 512

    private val adTypes = intArrayOf(INTERSTITIAL, BANNER_VIEW, REWARDED_VIDEO, MREC, NATIVE)

    private val loaded = mutableSetOf<Int>()
    private val nativeAds = ArrayDeque<NativeAd>()
    private var adNumber = 0

    @Volatile private var interstitialCallbacks: InterstitialCallbacks? = null
    @Volatile private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null
    @Volatile private var bannerCallbacks: BannerCallbacks? = null
    @Volatile private var mrecCallbacks: MrecCallbacks? = null
    @Volatile private var nativeCallbacks: NativeCallbacks? = null

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, appKey: String, adTypes: Int, callback: InitializationCallback? = null) {
        val types = this.adTypes.filter { adTypes and it == it }
        val ok = appKey.isNotBlank()
        post {
            for (type in types) {
                // A successful load calls no callback in this stub, while the real SDK reports
                // each cached ad through its type's loaded callback, so code under test sees
                // success only through isLoaded.
                if (ok) {
                    synchronized(this) {
                        loaded.add(type)
                        if (type == NATIVE) {
                            adNumber++
                            nativeAds.addLast(NativeAd("Native ad $adNumber", "Description of native ad $adNumber", "Open native ad $adNumber"))
                        }
                    }
                } else {
                    callbacksOf(type)?.onFailedToLoad()
                }
            }
            callback?.onInitializationFinished(if (ok) emptyList() else listOf(InitializationError()))
        }
    }

    /**
     * Testing, safe area, log level and 728x90 banner settings are all ignored here, while the
     * real SDK applies each of them.
     */
    @JvmStatic
    fun setTesting(testing: Boolean) {}

    @JvmStatic
    fun setUseSafeArea(useSafeArea: Boolean) {}

    @JvmStatic
    fun setLogLevel(logLevel: Log.LogLevel) {}

    @JvmStatic
    fun set728x90Banners(enabled: Boolean) {}

    @JvmStatic
    @Synchronized
    fun isLoaded(adType: Int): Boolean = adType in loaded

    @JvmStatic
    fun show(activity: Activity, adType: Int, placement: String): Boolean {
        val callbacks = callbacksOf(adType)
        val shown = synchronized(this) {
            val ok = adType != NATIVE && adType in loaded
            // A shown interstitial or rewarded video leaves the cache until the next initialize,
            // while the real SDK with auto-caching on starts loading a new one.
            if (ok && (adType == INTERSTITIAL || adType == REWARDED_VIDEO)) loaded.remove(adType)
            ok
        }
        post {
            if (!shown) {
                callbacks?.onShowFailed()
                return@post
            }
            callbacks?.onShown()
            when (adType) {
                REWARDED_VIDEO -> (callbacks as? RewardedVideoCallbacks)?.run {
                    onFinished()
                    onClosed()
                }
                INTERSTITIAL -> (callbacks as? InterstitialCallbacks)?.onClosed()
            }
        }
        return shown
    }

    @JvmStatic
    fun getBannerView(context: Context): BannerView = BannerView(context)

    @JvmStatic
    fun getMrecView(context: Context): MrecView = MrecView(context)

    @JvmStatic
    @Synchronized
    fun getNativeAds(count: Int): List<NativeAd> {
        val ads = mutableListOf<NativeAd>()
        while (ads.size < count && nativeAds.isNotEmpty()) ads.add(nativeAds.removeFirst())
        if (nativeAds.isEmpty()) loaded.remove(NATIVE)
        return ads
    }

    @JvmStatic
    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks?) {
        interstitialCallbacks = callbacks
    }

    @JvmStatic
    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
        rewardedVideoCallbacks = callbacks
    }

    @JvmStatic
    fun setBannerCallbacks(callbacks: BannerCallbacks?) {
        bannerCallbacks = callbacks
    }

    @JvmStatic
    fun setMrecCallbacks(callbacks: MrecCallbacks?) {
        mrecCallbacks = callbacks
    }

    @JvmStatic
    fun setNativeCallbacks(callbacks: NativeCallbacks?) {
        nativeCallbacks = callbacks
    }

    // Used by the views, which answer their type's callbacks.
    internal fun bannerClicked() = bannerCallbacks?.onClicked()

    internal fun mrecClicked() = mrecCallbacks?.onClicked()

    internal fun nativeClicked() = nativeCallbacks?.onClicked()

    private fun callbacksOf(adType: Int): AdCallbacks? = when (adType) {
        INTERSTITIAL -> interstitialCallbacks
        REWARDED_VIDEO -> rewardedVideoCallbacks
        BANNER_VIEW -> bannerCallbacks
        MREC -> mrecCallbacks
        NATIVE -> nativeCallbacks
        else -> null
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

fun interface InitializationCallback {
    fun onInitializationFinished(errors: List<InitializationError>?)
}

class InitializationError
