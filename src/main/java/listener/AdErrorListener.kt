package listener

import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd

/** The show listener of a waterfall clone: passes show events on, and errors to the waterfall. */
class AdErrorListener(
    private val request: AdRequest,
    private val ad: WeldeRoAd,
    private val placement: String,
) : AdShowedListener {
    override fun onAdShowed() {
        // Shown and hidden events go straight to the original request's listener.
        request.adShowedListener?.onAdShowed()
    }

    override fun onAdHide(rewarded: Boolean?) {
        request.adShowedListener?.onAdHide(rewarded)
    }

    override fun onError(code: ErrorCode) {
        // Errors do not reach the app's listener here; the waterfall decides what happens next.
        WeldeRoAd.handleAdError(ad, request, placement, code)
    }
}
