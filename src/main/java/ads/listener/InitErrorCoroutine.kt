/*
 * Resets the ad's failure count to zero, then reports INIT_ERROR to the given listener, if there
 * is one.
 */
package ads.listener

import io.weldero.mobile.ads.interfaces.InitAdListener
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd

internal suspend fun InitErrorCoroutine(ad: WeldeRoAd, listener: InitAdListener?) {
    ad.failureCount = 0
    listener?.onError(ErrorCode.INIT_ERROR)
}
