/*
 * Passes a load result back into the ad flow: on success it notifies the request's own listener,
 * then shows the placement; on error it hands off to WeldeRoAd.handleAdError.
 */
package ads.listener

import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.AdLoaderListener
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlin.jvm.internal.Ref

class AdLoadedListener(
    private val request: AdRequest,
    private val ad: WeldeRoAd,
    private val placement: String,
    private val resultRef: Ref.ObjectRef<AdRequest>
) : AdLoaderListener {
    override fun onLoaded() {
        request.adLoaderListener?.onLoaded()
        // resultRef.element is read when loading finishes, not at construction, so the request
        // stored there by then is the one shown.
        ad.adLoader.show(placement, resultRef.element)
    }

    override fun onError(code: ErrorCode) {
        WeldeRoAd.handleAdError(ad, request, placement, code)
    }
}
