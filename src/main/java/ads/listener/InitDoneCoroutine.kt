/*
 * Notifies the ad's init listener, if one is set, that initialization is done.
 */
package ads.listener

import io.weldero.mobile.ads.pub.WeldeRoAd

internal suspend fun InitDoneCoroutine(ad: WeldeRoAd) {
    ad.initListener?.onDone()
}
