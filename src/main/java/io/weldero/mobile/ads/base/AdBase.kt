/*
 * Base ad unit that loads partner ads, counts their impressions against per-partner and per-unit
 * frequency caps, and reloads them after a refresh timeout or when their view's host activity
 * becomes visible again. A successful load (loadAd) sets busy and loadedAt and may schedule a
 * timeout. A shown ad (onImpression) clears busy, raises the partner's FrequencyRecord, updates
 * FrequencyCap state, persists both and cancels the pending timeout. isFrequencyAllowed reads and
 * may rewrite the same frequencyMap. Timeouts are keyed by partnerId in the shared
 * TimeoutScheduler.futures map. The static AbstractAdAdapter.impressionShowing flag is set on
 * impression and cleared on close or show failure.
 */
package io.weldero.mobile.ads.base

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ads.AbstractAdAdapter
import ads.AdUnit
import ads.BaseRewardAd
import ads.FrequencyRecord
import ads.ImageAsset
import model.AdConfig2
import io.weldero.mobile.ads.interfaces.AdLoaderListener
import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.testmode.TestModeActivity
import kotlinx.coroutines.launch
import app.ads.metrics.MetricType
import ads.util.FrequencyCap
import util.FrequencyStorage
import ads.util.FrequencyStore
import ads.util.Logger
import util.TimeoutScheduler
import util.ViewCheck
import util.ViewportWatcher
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Subclasses are partner adapters; busy, loadedAt, partnerId, adInfo and the listeners come from
 * AdUnit and are shared by every method here.
 */
abstract class AdBase(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long
) : AdUnit(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {
    companion object {
        /**
         * Tag that lets hideShimmer find the placeholder view among the container's children.
         */
        private const val SHIMMER = "weldero_shimmer"

        @JvmStatic
        fun loadAdUnit(
            adUnit: AdBase,
            isLoaded: Boolean,
            request: AdRequest
        ) {
            // isReplica is false, so the not-loaded path never schedules a timeout from this entry
            // point.
            adUnit.loadAd(isLoaded, request, false)
        }

        // Runs when the refresh timeout elapses: marks the unit idle and reloads it.
        private fun expire(unit: AdBase, adRequest: AdRequest) {
            // busy is cleared first so hasAd and canShow report no ad while the reload runs.
            unit.busy = false

            // The reload is launched on WeldeRoAd.mainScope rather than run on the thread that
            // executed the scheduled task.
            WeldeRoAd.mainScope.launch {
                unit.loadAd(adRequest, false)
            }
        }
    }

    // Impression counters per partner id, stored under the partner name.
    var frequencyMap: MutableMap<String, FrequencyRecord> =
        mutableMapOf()

    init {
        // The empty default is replaced by the records persisted under this partner's name, which
        // onImpression saves under the same key.
        frequencyMap = FrequencyStorage.load(this@AdBase.name)
    }

    open val name: String get() {
        // By default each adapter subclass gets its own storage key, its runtime class name.
        return this@AdBase.javaClass.simpleName
    }

    fun getDebugInfo(): String {
        return """
            "AdUnit": "${getAdUnitName()}",
            "PartnerID": "${this@AdBase.partnerId}",
            "Partner": "$name",
            "Refresh/Timeout": "$refreshTimeout",
            "ImpressionPer": "$frequencyCap/$frequencyWindow"
    """.trimIndent()
    }

    fun isFreshWithin(
        milliseconds: Long
    ): Boolean {
        // A non-positive limit counts as always fresh, so a disabled refreshTimeout of -1 keeps
        // replicas valid.
        if (milliseconds <= 0) return true
        val now = Date().time
        // With loadedAt 10000, now 40000 and a limit of 60000, the age of 30000 is below the limit
        // and the result is true.
        return (now - loadedAt) < milliseconds
    }

    fun isFreshWithinHours(
        hours: Long
    ): Boolean {
        val now = Date().time
        // For example, 2 hours becomes 7200000 ms.
        return (now - loadedAt) < (hours * 3600 * 1000)
    }

    fun isFrequencyAllowed(): Boolean {
        // If either partner limit is unset, only the unit-level FrequencyCap check decides, and a
        // null unit name allows showing.
        if (frequencyWindow <= 0 || frequencyCap <= 0) {
            return FrequencyCap.canShow(getAdUnitName() ?: return true, System.currentTimeMillis())
        }

        val now = System.currentTimeMillis()
        val record = frequencyMap[partnerId]

        // A stored record counts only while it matches the current cap and window and its window
        // has not yet elapsed.
        return if (record != null &&
            record.limit == frequencyCap &&
            record.interval == frequencyWindow &&
            now - record.timestamp <= frequencyWindow
        ) {
            // With cap 3 and window 60000, a record with count 2 written 30000 ms ago allows
            // showing, while count 3 denies it, whatever FrequencyCap says.
            record.count < frequencyCap && FrequencyCap.canShow(
                getAdUnitName() ?: return true,
                System.currentTimeMillis()
            )
        } else {
            // A stale or mismatched record is replaced by a zero-count one starting now, so this
            // check changes frequencyMap as a side effect.
            frequencyMap[partnerId] = FrequencyRecord(
                interval = frequencyWindow,
                limit = frequencyCap,
                timestamp = now,
                count = 0
            )

            FrequencyCap.canShow(getAdUnitName() ?: return true, System.currentTimeMillis())
        }
    }

    fun scheduleTimeout(adRequest: AdRequest) {
        // A refreshTimeout of -1 disables timed reloads.
        if (refreshTimeout == -1L) return

        val reload = Runnable {
            expire(this@AdBase, adRequest)
        }

        val key = this@AdBase.partnerId
        // Any earlier timeout for this partner id is cancelled, so only the newest future stays
        // registered under the key.
        TimeoutScheduler.futures[key]?.cancel(true)

        val future = TimeoutScheduler.executor.schedule(
            reload,
            refreshTimeout,
            TimeUnit.MILLISECONDS
        )

        // Stored so that onImpression can cancel the reload once the ad is shown.
        TimeoutScheduler.futures[key] = future
    }

    fun notifyLoadError(
        listener: AdLoaderListener?,
        errorCode: ErrorCode
    ) {
        // Precondition: a non-null adInfo must be an AdConfig2, since the cast throws otherwise.
        val cycle = this.adInfo

        if ((errorCode == ErrorCode.SHOW_ERROR
                    || errorCode == ErrorCode.LOADED_ERROR)
            && cycle != null
        ) {
            val config = cycle as AdConfig2
            val cycleKey = config.adConfigId

            // The contains check keeps each config id in the reject list only once.
            if (!config.rejectStore.rejects().contains(cycleKey))
                config.rejectStore.rejects().add(cycleKey)
        }

        // Metrics are reported only on this load-side path, while notifyShowError reports none.
        if (errorCode == ErrorCode.LOADED_ERROR) {
            reportMetric(MetricType.Loader_Error, null)
        }
        if (errorCode == ErrorCode.SHOW_ERROR) {
            reportMetric(MetricType.Show_Error, null)
        }

        listener?.onError(
            errorCode.also {
                val mRejectStore =
                    (adInfo as AdConfig2?)?.rejectStore?.rejects() ?: arrayListOf()
                it.rejectList = mRejectStore
            }
        )
    }

    fun notifyShowError(
        listener: AdShowedListener?,
        errorCode: ErrorCode
    ) {
        // Same reject-list bookkeeping as notifyLoadError, but the error goes to a show listener
        // and no metric is sent.
        val cycle = this.adInfo

        if ((errorCode == ErrorCode.SHOW_ERROR
                    || errorCode == ErrorCode.LOADED_ERROR)
            && cycle != null
        ) {
            val config = cycle as AdConfig2
            val cycleKey = config.adConfigId

            if (!config.rejectStore.rejects().contains(cycleKey))
                config.rejectStore.rejects().add(cycleKey)
        }

        listener?.onError(
            errorCode.also {
                val mRejectStore =
                    (adInfo as AdConfig2?)?.rejectStore?.rejects() ?: arrayListOf()
                it.rejectList = mRejectStore
            }
        )
    }

    fun postWhenVisible(
        view: View,
        adRequest: AdRequest
    ) {
        // With refresh disabled the view is not watched for reloads.
        if (refreshTimeout == -1L) return

        // An object expression is used so that this inside run is the Runnable itself, which
        // runOnLifecycle passes back to the watcher in the STARTED case.
        val lambda = object : Runnable {
            override fun run() {
                runOnLifecycle(view, this@AdBase, adRequest, this)
            }
        }

        // The config's refreshTime becomes the check delay, with -1 when there is no config.
        val delayCycle = (adInfo as AdConfig2?)?.refreshTime ?: -1L

        ViewportWatcher.watch(
            view,
            ViewCheck(
                delayMillis = delayCycle,
                listener = lambda
            ),
            refreshTimeout
        )
    }

    // Decides, by the host activity's lifecycle state, whether to keep watching, reload or stop.
    private fun runOnLifecycle(
        view: View,
        self: AdBase,
        adRequest: AdRequest,
        lambda: Runnable
    ) {
        val context = view.context
        if (context is AppCompatActivity) {
            when (val lifecycleState = context.lifecycle.currentState) {
                Lifecycle.State.CREATED -> {
                    // A created but not started activity re-registers through postWhenVisible with
                    // a new runnable.
                    self.postWhenVisible(view, adRequest)
                }
                // A resumed activity resets and reloads straight away.
                Lifecycle.State.RESUMED -> {
                    self.onReset()
                    self.loadAd(adRequest, false)
                }
                Lifecycle.State.DESTROYED -> {
                    view.removeCallbacks(null)
                }
                // A started but not resumed activity keeps watching with the same runnable, so the
                // check repeats until the state changes.
                Lifecycle.State.STARTED -> {
                    val delayCycle = (self.adInfo as AdConfig2?)?.refreshTime ?: -1L

                    ViewportWatcher.watch(
                        view,
                        ViewCheck(
                            delayMillis = delayCycle,
                            listener = lambda
                        ),
                        self.refreshTimeout
                    )
                }
                else -> {
                    // Any other state, such as INITIALIZED, is only logged, and the watch is not
                    // renewed.
                    Logger.debug("lifecycleState : $lifecycleState")
                }
            }
        } else {
            // A view whose context is not an AppCompatActivity reloads at once, with no lifecycle
            // check.
            self.onReset()
            self.loadAd(adRequest, false)
        }
    }

    open fun onReset() {

    }

    // The adapter holds a loaded ad that is not shown yet.
    open fun hasAd(): Boolean = busy

    /**
     * isFrequencyAllowed may also reset the partner's record, so calling canShow is not free of
     * side effects.
     */
    open fun canShow(): Boolean = hasAd() && isFrequencyAllowed()

    // The partner's load failed.
    open fun reset(request: AdRequest) {
        onLoadFailed(request)
    }

    // The partner's full-screen ad closed.
    open fun destroy(request: AdRequest) {
        onAdClosed(request)
    }

    // Puts a loading placeholder in the container in place of what it held.
    fun showShimmer(context: Context, container: ViewGroup, layoutRes: Int, ctaColor: Int, backgroundRes: Int) {
        val shimmer = LayoutInflater.from(context).inflate(layoutRes, container, false)
        shimmer.tag = SHIMMER
        // -1 serves as the skip value for both the background and the tint.
        if (backgroundRes != -1) shimmer.setBackgroundResource(backgroundRes)
        if (ctaColor != -1) shimmer.backgroundTintList = ColorStateList.valueOf(ctaColor)
        // Whatever the container held, such as an earlier ad, is dropped before the placeholder is
        // added.
        container.removeAllViews()
        container.addView(shimmer)
    }

    fun hideShimmer(context: Context, container: ViewGroup) {
        container.findViewWithTag<View>(SHIMMER)?.let { container.removeView(it) }
    }

    // The partner's load succeeded; adapters override it to stop their load timers.
    open fun loadAd(
        isLoaded: Boolean,
        request: AdRequest,
        isReplica: Boolean
    ) {
        // loadedAt set here is the time isFreshWithin measures from.
        reportMetric(MetricType.Pa_Inventories, null)
        loadedAt = System.currentTimeMillis()
        busy = true

        // A loaded ad is shown at once; otherwise loadCallback gets this unit with false, and only
        // a replica gets a refresh timeout.
        if (isLoaded) {
            request.adLoaderListener?.onLoaded()
            showAd(request)
        } else {
            loadCallback?.onLoadResult(this, false)
            request.adLoaderListener?.onLoaded()

            if (isReplica)
                scheduleTimeout(request)
        }
    }

    open fun onImpression(request: AdRequest) {
        // The static flag is cleared again by onAdClosed, closeAndLoadNext and onShowFailed.
        if (this is AbstractAdAdapter
            || this is BaseRewardAd
            || this is ImageAsset
        ) {
            AbstractAdAdapter.impressionShowing = true
        }

        busy = false
        loadCallback?.onLoadResult(null, false)
        showListener?.onAdShowed()

        // The impression metric and updateImpression depend on request.impression, but viewability
        // is reported on every call.
        if (request.impression) {
            reportMetric(MetricType.Impression, null)
            Logger.info("Impression : $this")
            request.updateImpression()
        }

        reportMetric(MetricType.Viewability, null)

        // Example with cap 3 and window 60000: a matching record with count 2 becomes count 3 and
        // keeps its first timestamp.
        val record = frequencyMap[partnerId]
        // The count keeps rising only while the record matches the current cap and window, whose
        // start stays at its first impression; otherwise counting restarts at 1.
        if (record != null && record.limit == frequencyCap && record.interval == frequencyWindow) {
            frequencyMap[partnerId] = FrequencyRecord(
                interval = frequencyWindow,
                limit = frequencyCap,
                timestamp = record.timestamp,
                count = record.count + 1
            )
        } else {
            frequencyMap[partnerId] = FrequencyRecord(
                interval = frequencyWindow,
                limit = frequencyCap,
                timestamp = System.currentTimeMillis(),
                count = 1
            )
        }

        getAdUnitName()?.let {
            val state = FrequencyCap.cappedStates[it]
            if (state != null) {
                // The unit-level window restarts only when it has never started or has fully
                // elapsed, and shownCount stops rising at maxCount.
                if (state.lastShownAt == 0L || System.currentTimeMillis() - state.lastShownAt >= state.windowMs) {
                    state.lastShownAt = System.currentTimeMillis()
                }
                if (state.shownCount < state.maxCount) {
                    state.shownCount++
                }
            }

            // Unit-level caps are saved on the IO scope and do not block this callback.
            WeldeRoAd.ioScope.launch {
                FrequencyCap.save()
            }
        }

        val lastRecord = frequencyMap[partnerId]
        val adUnitName = getAdUnitName()

        lastRecord?.let {
            val uniqueKey = (adInfo as AdConfig2?)?.adConfigId

            // A partner that reached its cap inside the window is recorded in FrequencyStore under
            // the unit name and config id; for example, a third impression 10000 ms after the
            // first, with cap 3 and window 60000, qualifies.
            if (System.currentTimeMillis() - it.timestamp < frequencyWindow &&
                it.count >= frequencyCap && it.limit > 0L && frequencyWindow > 0L &&
                adUnitName != null && uniqueKey != null
            ) {
                FrequencyStore.add(adUnitName, uniqueKey, it)
            }
        }

        // The name is read before launching, so the IO coroutine gets a plain string.
        val fetchPartnerName = name
        WeldeRoAd.ioScope.launch {
            FrequencyStorage.save(fetchPartnerName)
        }

        // A shown ad cancels this partner's pending refresh timeout.
        TimeoutScheduler.futures[partnerId]?.cancel(true)
    }

    open fun onLoadFailed(request: AdRequest) {
        // busy is cleared before listeners run, so a listener that checks hasAd sees false.
        busy = false
        notifyLoadError(request.adLoaderListener, ErrorCode.LOADED_ERROR)
        loadCallback?.onLoadResult(null, false)
    }

    fun rejectByFrequency(
        request: AdRequest,
        hostView: Boolean
    ) {
        // With a host view, its content is cleared and the view is watched again so that a later
        // visible state can trigger a reload.
        if (hostView) {
            request.view?.apply {
                removeAllViews()
                postWhenVisible(this@apply, request)
            }
        }
        loadCallback?.onLoadResult(null, false)
        notifyLoadError(
            request.adLoaderListener,
            ErrorCode.REJECT_BY_FREQUENCY
        )
    }

    fun handleLoadResult(
        isLoaded: Boolean,
        request: AdRequest,
        isReplica: Boolean
    ) {
        // Unlike loadAd, this leaves busy, loadedAt and metrics unchanged.
        if (isLoaded) {
            request.adLoaderListener?.onLoaded()
            showAd(request)
        } else {
            if (isReplica) {
                // A replica that failed still counts as loaded while fresh; with refreshTimeout
                // 30000, a load 20000 ms old gives onLoaded, while one 40000 ms old gives
                // LOADED_ERROR.
                if (isFreshWithin(refreshTimeout)) {
                    request.adLoaderListener?.onLoaded()
                } else {
                    notifyLoadError(
                        request.adLoaderListener,
                        errorCode = ErrorCode.LOADED_ERROR
                    )
                }
            } else {
                request.adLoaderListener?.onLoaded()
            }
        }
    }

    fun onAdClosed(request: AdRequest) {
        // In test mode a local close action is broadcast on request.context.
        if (Logger.testMode) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(request.context)
            val closeIntent = Intent("ACTION_CLOSE_TEST_MODE")
            localBroadcastManager.sendBroadcast(closeIntent)
        }

        // loadCallback is told true before a new request, built from the same context, starts the
        // next load.
        if (request.isAllowLoadNext) {
            loadCallback?.onLoadResult(null, true)
            loadAd(AdRequest(AdRequest.Builder(request.context)), false)
        }

        AbstractAdAdapter.impressionShowing = false

        // Only these two adapter types report onAdHide.
        if (this is AbstractAdAdapter
            || this is ImageAsset
        ) {
            showListener?.onAdHide(null)
        }
    }

    /**
     * Unlike onAdClosed, this sends no test-mode broadcast and no onAdHide.
     */
    fun closeAndLoadNext(request: AdRequest) {
        // The partner state is dropped first, so that it does not stop the next load.
        onReset()
        if (request.isAllowLoadNext) {
            loadCallback?.onLoadResult(null, true)
            loadAd(AdRequest(AdRequest.Builder(request.context)), false)
        }

        AbstractAdAdapter.impressionShowing = false
    }

    open fun onShowFailed(
        request: AdRequest
    ) {
        // The flag is cleared before the listener runs, so the listener sees no impression in
        // progress.
        AbstractAdAdapter.impressionShowing = false
        notifyShowError(
            showListener,
            ErrorCode.SHOW_ERROR
        )
    }

    fun openTestMode(context: Context) {
        // The debug text is built even when test mode is off, but the activity opens only in test
        // mode.
        val logText = getDebugInfo()

        if (Logger.testMode) {
            val intent = Intent(context, TestModeActivity::class.java).apply {
                putExtra("TEST_MODE_LOG", logText)
                // NEW_TASK lets the activity start from a context that is not itself an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
