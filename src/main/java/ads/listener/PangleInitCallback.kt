/*
 * Records the Pangle init outcome by raising the ad's success or failure count, then rechecks
 * overall init readiness after either result.
 */
package ads.listener

import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import io.weldero.mobile.ads.pub.WeldeRoAd

internal class PangleInitCallback(private val ad: WeldeRoAd) : PAGSdk.PAGInitCallback {
    override fun success() {
        ad.successCount++
        ad.checkInitReady(ad.initListener)
    }

    override fun fail(code: Int, msg: String) {
        ad.failureCount++
        ad.checkInitReady(ad.initListener)
    }
}
