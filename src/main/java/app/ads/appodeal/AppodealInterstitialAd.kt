/*
 * Adapts the Appodeal interstitial to the shared adapter, with frequency checks from the base
 * class gating both loading and showing. loadAd starts startLoad, which initializes Appodeal and
 * arms an AdLoadTimer whose callbacks call startLoad again until the interstitial is loaded or the
 * timer has finished. loadTimer is non-null only while a load is pending, and success, reset and
 * destroy all cancel and clear it.
 */
package app.ads.appodeal

import android.app.Activity
import android.content.Context
import com.appodeal.ads.Appodeal
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.model.ErrorCode
import ads.AbstractAdAdapter
import ads.listener.AdIdHolder
import ads.util.AdLoadTimer
import ads.util.AdUtils
import app.ads.metrics.MetricType

class AppodealInterstitialAd(
    id: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val maxLoadTime: Long
) : AbstractAdAdapter(id, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    var loadTimer: AdLoadTimer? = null

    override fun showAd(request: AdRequest) {
        val activity = request.context
        showListener = request.adShowedListener

        // When showing is refused, the error code separates a frequency-cap rejection from any
        // other refusal.
        if (!canShow()) {
            if (isFrequencyAllowed()) {
                notifyShowError(showListener, ErrorCode.SHOW_ERROR)
            } else {
                notifyShowError(showListener, ErrorCode.REJECT_BY_FREQUENCY)
            }
            return
        }

        // Appodeal.show needs an Activity, so any other context gives SHOW_ERROR.
        if (activity is Activity) {
            Appodeal.show(activity, Appodeal.INTERSTITIAL, partnerId)
        } else {
            notifyShowError(showListener, ErrorCode.SHOW_ERROR)
        }
    }

    override fun loadAd(request: AdRequest, restartOnError: Boolean) {
        if (!isFrequencyAllowed()) {
            rejectByFrequency(request, false)
            return
        }

        // An ad already held is reported through handleLoadResult, with no new Appodeal request
        // and no request metric.
        if (hasAd()) {
            handleLoadResult(restartOnError, request, true)
            return
        }

        val activity = request.context
        reportMetric(MetricType.Pa_Requests, null)
        startLoad(restartOnError, activity, request)
    }

    private fun startLoad(restartOnError: Boolean, activity: Context, request: AdRequest) {
        // A null timer marks the first entry. Both timer callbacks call this method again, so
        // later entries fall to the other branches.
        if (loadTimer == null) {
            Appodeal.initialize(activity, AdIdHolder.getAdId(), Appodeal.INTERSTITIAL)

            loadTimer = AdLoadTimer(
                maxLoadTime,
                { startLoad(restartOnError, activity, request) },
                { startLoad(restartOnError, activity, request) }
            )

            loadTimer?.start()
        } else if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            Appodeal.setInterstitialCallbacks(
                InterstitialCallbacks(
                    this,
                    request,
                    activity
                )
            )
            // This goes to the three-argument loadAd below, which cancels and clears the timer
            // before the base class takes over.
            loadAd(restartOnError, request, true)
        } else if (loadTimer != null && loadTimer?.finished == true) {
            reset(request)
        }
    }

    override fun loadAd(restartOnError: Boolean, request: AdRequest, incrementCounter: Boolean) {
        loadTimer?.cancel()
        loadTimer = null

        super.loadAd(restartOnError, request, incrementCounter)
    }

    override fun destroy(request: AdRequest) {
        loadTimer?.cancel()
        loadTimer = null
        // Detaching the callbacks stops Appodeal from calling into this adapter after teardown.
        Appodeal.setInterstitialCallbacks(null)
        super.destroy(request)
    }

    override fun reset(request: AdRequest) {
        loadTimer?.cancel()
        loadTimer = null
        Appodeal.setInterstitialCallbacks(null)
        super.reset(request)
    }

    override fun onReset() {
        Appodeal.setInterstitialCallbacks(null)

        if (loadTimer != null) {
            loadTimer?.cancel()
            loadTimer = null
        }
    }

    override val name: String get() {
        return AdUtils.label("AppodealInterstitial")
    }
}
