/*
 * Calls AdUtils.awaitConfig, syncConfig and collectDeviceInfo in order, then sets the ad's app
 * version and tablet device type, marks it ready and rechecks init readiness.
 */
package ads.listener

import ads.util.AdUtils
import android.content.Context
import io.weldero.mobile.ads.pub.WeldeRoAd

internal suspend fun AdConfigCoroutine(context: Context, ad: WeldeRoAd) {
    AdUtils.awaitConfig()
    AdUtils.syncConfig(context)
    AdUtils.collectDeviceInfo(context)
    ad.appVersion = context.packageManager.getPackageInfo(
        context.packageName,
        0
    ).versionName
    if (AdUtils.isTablet(context)) {
        ad.deviceType = "tablet"
    }
    ad.adsReady = true
    ad.checkInitReady(ad.initListener)
}
