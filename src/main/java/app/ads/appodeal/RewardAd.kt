/*
 * Loads and shows Appodeal rewarded video. loadAd checks the frequency cap and either reports an
 * ad it already has or calls loadReward. loadReward starts an AdLoadTimer first; on a later call,
 * once Appodeal reports the format loaded, it installs callbacks bound to this request and context
 * and finishes through the three-argument loadAd, which cancels the timer. reset, destroy and
 * onReset each cancel the timer and remove the rewarded callbacks from Appodeal. After an
 * impression, a deactivation listener, at most one per ad, closes the ad and loads the next.
 */
package app.ads.appodeal

import android.app.Activity
import android.content.Context
import com.appodeal.ads.Appodeal
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import ads.BaseRewardAd
import ads.listener.AdIdHolder
import ads.util.AdLoadTimer
import ads.util.AdUtils
import app.ads.metrics.MetricType

class RewardAd(
    adUnitId: String,
    refreshTimeoutMillis: Long,
    frequencyCapValue: Long,
    frequencyCapTimeWindow: Long,
    val maxLoadTime: Long
) : BaseRewardAd(adUnitId, refreshTimeoutMillis, frequencyCapValue, frequencyCapTimeWindow) {

    override val name: String
        get() = AdUtils.label("AppodealReward")

    var loader: AdLoadTimer? = null

    override fun onImpression(request: AdRequest) {
        super.onImpression(request)
        RewardDeactiveListener(this, request).run {
            with(WeldeRoAd) {
                // Equality is by owner identity, so this check stops a second listener being added
                // for the same ad.
                if (!listeners.contains(this@run)) {
                    listeners.add(this@run)
                }
            }
        }
    }

    override fun loadAd(request: AdRequest, isAutoLoad: Boolean) {
        if (!isFrequencyAllowed()) {
            rejectByFrequency(request, false)
            return
        }
        if (!hasAd()) {
            val context = request.context
            reportMetric(MetricType.Pa_Requests, null)
            loadReward(isAutoLoad, context, request)
        } else {
            handleLoadResult(isAutoLoad, request, true)
        }
    }

    override fun reset(request: AdRequest) {
        loader?.cancel()
        loader = null
        // Removes the callbacks that loadReward installed.
        Appodeal.setRewardedVideoCallbacks(null)
        super.reset(request)
    }

    override fun destroy(request: AdRequest) {
        loader?.cancel()
        loader = null
        Appodeal.setRewardedVideoCallbacks(null)
        super.destroy(request)
    }

    override fun loadAd(isAutoLoad: Boolean, request: AdRequest, isFullScreen: Boolean) {
        loader?.cancel()
        loader = null
        super.loadAd(isAutoLoad, request, isFullScreen)
    }

    override fun onReset() {
        loader?.cancel()
        loader = null
        Appodeal.setRewardedVideoCallbacks(null)
    }

    override fun showAd(request: AdRequest) {
        val context = request.context
        showListener = request.adShowedListener
        // Even when canShow is true, a non-Activity context ends in SHOW_ERROR; when canShow is
        // false the code is REJECT_BY_FREQUENCY if the cap blocks, else SHOW_ERROR.
        if (canShow()) {
            if (context is Activity) {
                Appodeal.show(context, Appodeal.REWARDED_VIDEO, partnerId)
            } else {
                notifyShowError(showListener, ErrorCode.SHOW_ERROR)
            }
        } else {
            val errorCode = if (isFrequencyAllowed()) ErrorCode.SHOW_ERROR else ErrorCode.REJECT_BY_FREQUENCY
            notifyShowError(showListener, errorCode)
        }
    }

    fun loadReward(isAutoLoad: Boolean, context: Context, request: AdRequest) {
        if (loader == null) {
            WeldeRoAd.run {
                Appodeal.initialize(context, AdIdHolder.getAdId(), Appodeal.REWARDED_VIDEO)
            }
            loader = AdLoadTimer(maxLoadTime, RewardLoadSuccess(this, isAutoLoad, context, request), RewardLoadFailure(this, isAutoLoad, context, request))
            loader?.start()
        } else {
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                // The callbacks capture this request and context, so they are replaced on each
                // completed load.
                Appodeal.setRewardedVideoCallbacks(RewardCallbacks(this, request, context))
                loadAd(isAutoLoad, request, true)
            } else {
                loader?.run {
                    if (this.finished) {
                        reset(request)
                    }
                }
            }
        }
    }
}
