/*
 * Starts each third-party ad SDK from the InitResult settings. Unity Ads and Pangle start only
 * when not yet initialized, and Appodeal and Outbrain only when their classes load. Completion
 * arrives asynchronously: the Pangle callback and the Appodeal callback each raise the ad's
 * success or failure count and call checkInitReady. In test mode, Unity and Pangle get placeholder
 * ids.
 */
package ads.listener

import model.InitResult
import android.content.Context
import com.appodeal.ads.Appodeal
import com.appodeal.ads.utils.Log
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.outbrain.OBSDK.Outbrain
import com.unity3d.ads.UnityAds
import io.weldero.mobile.ads.pub.WeldeRoAd

// == Initialization ==
class SdkInitializer(
    val ad: WeldeRoAd,
    private val context: Context,
) {

    /**
     * Used by the Appodeal init callback below; each call adds one success or one failure, then
     * rechecks readiness.
     */
    companion object {
        // == Appodeal callbacks ==
        @JvmStatic
        fun onAdsFetched(ad: WeldeRoAd, list: List<*>?) {
            if (list.isNullOrEmpty()) {
                // Nothing reported back: counted as a success
                ad.successCount++
                ad.checkInitReady(ad.initListener)
            } else {
                // A non-empty list counts as a failure.
                ad.failureCount++
                ad.checkInitReady(ad.initListener)
            }
        }
    }

    /**
     * Initializes all ad SDKs based on the given InitResult.
     */
    fun initialize(initObject: InitResult) {
        // Set before any SDK starts, because Outbrain.register below reads ad.location.
        ad.location = initObject.location

        // ==== Unity Ads ====
        if (!UnityAds.isInitialized()) {
            val unityId = if (ad.testMode) "YOUR_UNITY_GAME_ID" else initObject.unityGameId
            UnityAds.initialize(context, unityId, ad.testMode, UnityInitListener(ad))
        }

        // ==== Pangle ====
        if (!PAGSdk.isInitSuccess()) {
            val pangleId = if (ad.testMode) "YOUR_PANGLE_APP_ID" else initObject.pangleAppId
            val config = PAGConfig.Builder()
                .appId(pangleId)
                .debugLog(ad.testMode)
                .supportMultiProcess(ad.multiProcess)
                .build()
            PAGSdk.init(context, config, PangleInitCallback(ad))
        }

        // ==== Appodeal ====
        ad.loaded = try {
            // The Appodeal calls below run only when this class lookup succeeds, and ad.loaded
            // keeps that result.
            Class.forName("com.appodeal.ads.Appodeal")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
        if (ad.loaded) {
            Appodeal.setTesting(ad.testMode)
            Appodeal.setUseSafeArea(ad.ageRestricted)
            Appodeal.setLogLevel(Log.LogLevel.verbose)
            // The placeholder key is chosen by comparing WeldeRoAd.appKey, not by testMode, so
            // test mode alone still uses the real key.
            ad.appodealKey = if (WeldeRoAd.appKey == "YOUR_WELDERO_APP_ID")
                "YOUR_APPODEAL_APP_KEY"
            else
                initObject.appodealKey
            // Only this first call passes the callback that feeds onAdsFetched; the per-type calls
            // after it pass none.
            Appodeal.initialize(context, ad.appodealKey, 4095) { list ->
                onAdsFetched(ad, list)
            }
            Appodeal.initialize(context, ad.appodealKey, Appodeal.NATIVE)
            Appodeal.initialize(context, ad.appodealKey, Appodeal.BANNER_VIEW)
            Appodeal.initialize(context, ad.appodealKey, Appodeal.INTERSTITIAL)
            Appodeal.initialize(context, ad.appodealKey, Appodeal.REWARDED_VIDEO)
            Appodeal.initialize(context, ad.appodealKey, Appodeal.MREC)
        }

        // ==== Outbrain ====
        try {
            Class.forName("com.outbrain.OBSDK.Outbrain")
            // Any exception from Outbrain setup is swallowed, so initialize never throws from this
            // step.
            try {
                Outbrain.setTestMode(ad.testMode)
                if (ad.testMode) {
                    Outbrain.testLocation("us")
                }
                Outbrain.register(context, ad.location)
            } catch (_: Exception) { }
        } catch (e: ClassNotFoundException) {
            // Outbrain not included
        }
    }
}
