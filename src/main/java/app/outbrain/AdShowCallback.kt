package app.outbrain

import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.model.ErrorCode

/** Answers a show that has no container to draw into. */
class AdShowCallback(listener: AdShowedListener?) {
    init {
        // Sent on construction; a null listener means nobody is told.
        listener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
    }
}
