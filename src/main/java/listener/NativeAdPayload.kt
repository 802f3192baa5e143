package listener

import ads.listener.AdLoadedListener
import ads.util.ActiveRequestRegistry
import ads.util.FrequencyCap
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.WeldeRoAdController
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlin.jvm.internal.Ref

/** The controller an app gets from WeldeRoAdManager.getAdController(). */
class NativeAdPayload(private val ad: WeldeRoAd) : WeldeRoAdController {

    override fun load(adUnitId: String, request: AdRequest) {
        // A request for a unit already loading waits in its queue.
        if (!WeldeRoAd.trackRequest(request, ad, adUnitId)) {
            // Only the first request for a unit fetches configs, starting with an empty reject
            // list.
            WeldeRoAd.requestConfig(request, ad, adUnitId, mutableListOf())
        }
    }

    override fun show(adUnitId: String, request: AdRequest) {
        // An adapter already loaded for the unit is shown without a new load.
        val loaded = ActiveRequestRegistry.active.firstOrNull { it.getAdUnitName() == adUnitId }
        if (loaded != null) {
            loaded.showAd(request)
            return
        }
        // A capped unit is answered here, as retrying its configs cannot lift the cap.
        if (!FrequencyCap.canShow(adUnitId, System.currentTimeMillis())) {
            request.adShowedListener?.onError(ErrorCode.REJECT_BY_FREQUENCY)
            return
        }
        // Loads through the waterfall, then shows what loaded.
        val requestRef = Ref.ObjectRef<AdRequest>()
        // The ref holds the original until the clone replaces it; the listeners keep the ref, so
        // they later see the clone.
        requestRef.element = request
        requestRef.element = request.clone(
            AdLoadedListener(request, ad, adUnitId, requestRef),
            AdErrorListener(request, ad, adUnitId),
        )
        // The clone is loaded, not the app's request, so its events pass through the waterfall
        // listeners.
        load(adUnitId, requestRef.element)
    }
}
