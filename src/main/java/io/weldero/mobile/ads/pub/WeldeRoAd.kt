/*
 * Keeps one shared ad-platform state object (INSTANCE) that holds consent flags, startup progress
 * and per-ad-unit request queues. initSdk starts AppLovin, Audience Network and Google Mobile Ads
 * and fetches the app setup from the platform host. It counts the SDK callbacks in successCount
 * and failureCount, which checkInitReady turns into a done or error coroutine on the main
 * dispatcher. The companion functions carry each ad request: trackRequest queues repeated single
 * requests per unit, and requestConfig builds the ad-unit config URL from frequency-capped and
 * rejected ids. rejectPendingRequests fails a unit's queue, and handleAdError either ends a
 * request or hands a clone to RejectRequestsCoroutine.
 */
package io.weldero.mobile.ads.pub

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.Keep
import ads.AbstractAdAdapter
import ads.fetch.ConfigFetcher
import ads.fetch.InitFetcher
import ads.listener.AdConfigCoroutine
import listener.AdErrorListener
import ads.listener.AdLoadedListener
import listener.ClearCoroutine
import listener.ConfigResultHandler
import ads.listener.InitDoneCoroutine
import ads.listener.InitErrorCoroutine
import listener.LayoutMapper
import listener.NativeAdPayload
import listener.RejectRequestsCoroutine
import ads.listener.SdkInitializer
import ads.listener.TaskListener
import ads.util.AdUtils
import ads.util.ActiveRequestRegistry
import util.FrequencyFilter
import ads.util.FrequencyStore
import ads.util.Logger
import util.ParamFormatter
import util.PrefsStore
import app.ads.metrics.MetricsReporter
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.InitAdListener
import io.weldero.mobile.ads.model.ErrorCode
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import model.AdFormat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WeldeRoAd {

    /**
     * Counts SDK startup callbacks that reported success; checkInitReady needs at least 2 before
     * it marks the instance initialized.
     */
    @JvmField internal var successCount = 0
    /**
     * Counts SDK startup callbacks that reported failure; checkInitReady takes the error path once
     * this reaches 6 while successCount is still 2 or less.
     */
    @JvmField internal var failureCount = 0


    /**
     * Set only by checkInitReady; once true, initSdk returns early after relaunching the done
     * coroutine and skips every SDK start.
     */
    internal var initialized = false
    internal var loaded = false
    @JvmField var appodealKey = ""
    internal val testMode = "null".toBooleanStrictOrNull() ?: false
    internal var statusFlag = false
    internal var statusText = ""
    internal var adsReady = false
    internal var ageRestricted = false
    internal var doNotSell = false
    internal var hasUserConsent = false
    internal var multiProcess = true
    @JvmField internal var initListener: InitAdListener? = null

    internal val pendingRequests = CopyOnWriteArrayList<AdRequest>()
    internal var appVersion = ""

    /**
     * Per ad unit queue of SINGLE requests that arrived while one request for that unit was
     * already in flight; filled by trackRequest and emptied by rejectPendingRequests.
     */
    internal val requestsByUnit = hashMapOf<String, CopyOnWriteArrayList<AdRequest>>()
    internal var deviceType = "mobile"
    private var retryCount = 0


    @Keep
    fun setIsAgeRestrictedUse(isAgeRestrictedUse: Boolean): WeldeRoAd {
        ageRestricted = isAgeRestrictedUse
        return this
    }

    /**
     * Read by initSdk and passed to AppLovinPrivacySettings, so it must be set before init. A call
     * to init after startup has finished returns before that point and does not apply it.
     */
    @Keep
    fun setDoNotSell(doNotSell: Boolean): WeldeRoAd {
        this.doNotSell = doNotSell
        return this
    }

    /**
     * Like setDoNotSell, this only reaches AppLovin if set before the first init that has not yet
     * finished.
     */
    @Keep
    fun setHasUserConsent(hasUserConsent: Boolean): WeldeRoAd {
        this.hasUserConsent = hasUserConsent
        return this
    }

    @Keep
    fun setIsMultiProcess(isMultiProcess: Boolean): WeldeRoAd {
        multiProcess = isMultiProcess
        return this
    }

    /**
     * The listener is handed to checkInitReady by every SDK callback, so one set after init still
     * gets the error result.
     */
    @Keep
    fun setInitAdListener(listener: InitAdListener): WeldeRoAd {
        initListener = listener
        return this
    }

    @Keep
    fun init(context: Context) {
        initSdk(context)
    }

    fun initSdk(context: Context) {
        AbstractAdAdapter.loggingEnabled = false

        Logger.enabled = testMode
        // Assigned before any coroutine is launched, so code started from here already sees these
        // preferences.
        PrefsStore.prefs = context.getSharedPreferences("pub_star_prefs", Context.MODE_PRIVATE)
        ioScope.launch { AdConfigCoroutine(context, this@WeldeRoAd) }

        // A repeat call after startup only reports done again; the config fetch above still runs
        // on each call.
        if (initialized) {
            mainScope.launch {
                InitDoneCoroutine(this@WeldeRoAd)
            }
            return
        }

        AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context)

        // The AppLovin callback runs only when this call started the SDK; if it was already
        // running, no count is added for it.
        if (!AppLovinSdk.getInstance(context).isInitialized) {
            AppLovinSdk.getInstance(context).setMediationProvider("max")
            AppLovinSdk.getInstance(context).initializeSdk { configuration ->
                if (AppLovinSdk.getInstance(context).isInitialized) {
                    successCount++
                    checkInitReady(initListener)
                } else {
                    failureCount++
                    checkInitReady(initListener)
                }
            }
        }


        // This lookup sits outside the try below, so a failure here ends initSdk before the other
        // SDKs start.
        val appInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )

        // metaData is null when the manifest declares no meta-data; then the key falls back below.
        val metaData: Bundle = appInfo.metaData ?: Bundle()
        try {
            val appId = metaData.getString("io.weldero.key")
            // A missing io.weldero.key entry leaves the fallback id in appKey, so the init request
            // is still sent.
            appKey = appId ?: "pub-app-id-1233"
            host = metaData.getString("io.weldero.host") ?: host

            // The init-apps request is sent to host, which the manifest can override just above,
            // with appKey as its appId parameter.
            InitFetcher(SdkInitializer(this, context)).submit(
                "$host/v2/init-apps/?appId=$appKey"
            )

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Test-device settings are applied before Audience Network starts, so they are in place
        // for its first requests.
        if (!AudienceNetworkAds.isInitialized(context)) {
            checkTestMode(context)
            AudienceNetworkAds
                .buildInitSettings(context)
                .withInitListener { result ->
                    if (result.isSuccess) {
                        successCount++
                        checkInitReady(initListener)
                    } else {
                        failureCount++
                        checkInitReady(initListener)
                    }
                }
                .initialize()
        }

        MobileAds.initialize(context) { status ->
            val adapterStatuses = status.adapterStatusMap
            // An empty adapter status map counts as a failed start; one or more entries counts as
            // success.
            val adapterEntries = if (adapterStatuses.size > 0) adapterStatuses.entries else mutableListOf()
            if (adapterEntries.isNotEmpty()) {
                successCount++
                checkInitReady(initListener)
            } else {
                failureCount++
                checkInitReady(initListener)
            }
        }

        // Activity callbacks are registered only when the application context really is an
        // Application.
        val application = context.applicationContext as? Application
        application?.registerActivityLifecycleCallbacks(LayoutMapper(this))
    }

    fun checkInitReady(listener: InitAdListener?) {
        // Done needs two successful SDKs and adsReady together. For example, AppLovin and Google
        // Mobile Ads succeed, giving successCount 2. If adsReady is still false at that moment,
        // nothing happens until a later call finds all three conditions true.
        if (successCount >= 2 && !initialized && adsReady) {
            initialized = true
            mainScope.launch {

                InitDoneCoroutine(this@WeldeRoAd)
            }
        }
        // This branch does not set initialized, so each further callback that meets the condition
        // launches the error coroutine again.
        if (successCount <= 2 && failureCount >= 6 && !initialized) {
            mainScope.launch {
                InitErrorCoroutine(this@WeldeRoAd, listener)
            }
        }
    }

    private fun checkTestMode(context: Context) {
        if (testMode) {
            AdSettings.setTestMode(true)
            AdSettings.setDebugBuild(true)
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Audience Network matches test devices by the hashed, upper-cased Android id, not by
            // the raw one.
            val hashedId = AdUtils.hashDeviceId(androidId)
            AdSettings.addTestDevice(hashedId.uppercase(Locale.ROOT))
        }
    }
    companion object {
        @JvmField
        val INSTANCE = WeldeRoAd()
        internal var appKey: String = "io.weldero.key"

        // The platform's address; the manifest meta-data io.weldero.host sets another.
        internal var host = "https://cdn.adplatform.example"

        /**
         * One Job parents both scopes, so cancelling it stops main and IO work together.
         */
        private val job = Job()
        internal val mainScope = CoroutineScope(Dispatchers.Main + job)
        internal val ioScope = CoroutineScope(Dispatchers.IO + job)

        // The DeactiveListeners of the ads on screen.
        internal val listeners = CopyOnWriteArrayList<Any>()

        internal fun requestConfig(
            adRequest: AdRequest,
            weldeRoAd: WeldeRoAd,
            adUnitId: String,
            waterfallRejectList: List<String>,
        ) {
            // The TaskListener gets the same request, unit and reject list that
            // ConfigResultHandler gets below, so both sides of the fetch see one list.
            val fetcher = ConfigFetcher(TaskListener(adRequest, weldeRoAd, adUnitId, waterfallRejectList))
            val location = AdUtils.currentLocation()

            val device = INSTANCE.deviceType

            // Prune stored frequency entries for this ad unit
            FrequencyStore.frequencies[adUnitId]?.removeAll(FrequencyFilter.predicate)

            // The save runs later on IO. The pruning above has already happened, so the filter
            // below sees the pruned list either way.
            ioScope.launch {

                FrequencyStore.save()
            }
            // Ids whose stored duration has not yet elapsed
            val durationIds = FrequencyStore.frequencies[adUnitId]
                ?.mapNotNull {
                    // An id stays excluded while now is before timestamp + interval. With
                    // timestamp 1000 and interval 500, it is excluded at 1400 and allowed again
                    // from 1500.
                    if (System.currentTimeMillis() >= it.second.timestamp + it.second.interval) null else it.first
                }
                ?.toMutableList() ?: mutableListOf()
            // Capped ids come first, then rejected ids. An id in both lists appears twice in the
            // query.
            val adIds = durationIds + waterfallRejectList
            val waterfallAdIds = adIds.joinToString("&", transform = ParamFormatter.transform)

            val activeRequest = ActiveRequestRegistry.units.firstOrNull { it.adUnitId == adUnitId }

            // The extra ids are appended with a leading & only when the list is not empty, so no
            // stray separator is added.
            var requestUrl =
                "$host/ad-unit-configs/?adUnitId=$adUnitId&location=$location&platForm=Android&appVersion=${INSTANCE.appVersion}&device=$device" +
                        (if (waterfallAdIds.isEmpty()) "" else "&$waterfallAdIds")

            // adFormat and testAds are sent only for units found in ActiveRequestRegistry. Formats
            // not listed here are sent as custom.
            if (activeRequest != null) {
                requestUrl +=
                    "&adFormat=${
                        when (activeRequest.format) {
                            AdFormat.Banner -> "banner"
                            AdFormat.Interstitial -> "interstitial"
                            AdFormat.Native -> "native"
                            AdFormat.Rewarded -> "rewarded"
                            AdFormat.Video -> "video"
                            AdFormat.AppOpen -> "open"
                            else -> "custom"
                        }
                    }"
                requestUrl += "&testAds=${Logger.testAdsFlag}"
            }

            Logger.logAdmob("request : $requestUrl")

            fetcher.submit(requestUrl to ConfigResultHandler(adUnitId, waterfallRejectList))
        }

        /**
         * Returns true when the request joined an existing queue, meaning another request for this
         * unit is already running. The first SINGLE request only creates the empty queue, is not
         * added to it and gets false. Other request types always get false and are never queued.
         */
        internal fun trackRequest(
            adRequest: AdRequest,
            weldeRoAd: WeldeRoAd,
            adUnitId: String,
        ): Boolean {
            var isTracked = false
            if (adRequest.requestType == AdRequest.RequestType.SINGLE) {
                var queue = weldeRoAd.requestsByUnit[adUnitId]
                if (queue != null) {
                    isTracked = true
                    // A request that is already queued still returns true but is not added or
                    // reported twice.
                    if (!queue.contains(adRequest)) {
                        queue.add(adRequest)
                        MetricsReporter.reportRequest(adUnitId)
                    }
                } else {
                    weldeRoAd.requestsByUnit[adUnitId] = CopyOnWriteArrayList()
                }
            }
            return isTracked
        }

        /**
         * Fails every queued request for the unit and then the current one with NO_AD. The
         * caller's reject list is emptied in place.
         */
        internal fun rejectPendingRequests(
            adRequest: AdRequest,
            weldeRoAd: WeldeRoAd,
            adUnitId: String,
            waterfallRejectList: MutableList<String>,
        ) {
            waterfallRejectList.clear()
            weldeRoAd.requestsByUnit[adUnitId]?.forEach {
                it.adLoaderListener?.onError(ErrorCode.NO_AD)
            }
            // The queue is removed after notifying, so the next SINGLE request for this unit
            // starts a fresh queue through trackRequest.
            if (weldeRoAd.requestsByUnit.containsKey(adUnitId)) {
                weldeRoAd.requestsByUnit.remove(adUnitId)
            }
            // The current request is notified on its own because, as the first request for the
            // unit, it was never put in the queue.
            adRequest.adLoaderListener?.onError(ErrorCode.NO_AD)
        }

        internal fun handleAdError(
            weldeRoAd: WeldeRoAd,
            adRequest: AdRequest,
            adUnitId: String,
            error: ErrorCode,
        ) {
            // These two errors end the request, so its reject list is cleared and no retry is
            // made.
            if (error == ErrorCode.NO_AD ||
                error == ErrorCode.NO_VIEW_TO_ATTACH
            ) {
                error.rejectList.clear()
                mainScope.launch { ClearCoroutine(adRequest) }
                adRequest.adShowedListener?.onError(error)
            } else {
                val reason = error.rejectList
                // The ref is created before the clone exists, so AdLoadedListener can be built
                // with it and still read the clone once element is set to it.
                val requestRef = Ref.ObjectRef<AdRequest>()
                requestRef.element = adRequest
                val cloned = requestRef.element.clone(
                    AdLoadedListener(adRequest, weldeRoAd, adUnitId, requestRef),
                    AdErrorListener(adRequest, weldeRoAd, adUnitId),
                )
                requestRef.element = cloned
                // The retry runs on IO with the error's reject list and the ref that now holds the
                // clone.
                ioScope.launch { RejectRequestsCoroutine(weldeRoAd, adUnitId, reason, requestRef) }
            }
        }
    }

    internal var location = ""

    @JvmField internal val adLoader = NativeAdPayload(this)
}
