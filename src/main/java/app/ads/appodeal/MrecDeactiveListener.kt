package app.ads.appodeal

import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import lifecycle.DeactiveListener
import ads.util.Logger

/**
 * Registered after an MREC load, and removes itself from WeldeRoAd after firing once.
 */
class MrecDeactiveListener(
    val owner: MrecAd,
    val request: AdRequest
) : DeactiveListener {
    override fun onDeactive() {
        Logger.log("onAppDeActive")
        // Closes the ad and starts the next load when the app goes inactive.
        owner.closeAndLoadNext(request)
        WeldeRoAd.run {
            if (listeners.contains(this@MrecDeactiveListener)) {
                listeners.remove(this@MrecDeactiveListener)
            }
        }
    }

    // One listener per ad: registering the same ad again finds this one.
    override fun equals(other: Any?) = other is MrecDeactiveListener && other.owner === owner

    override fun hashCode() = owner.hashCode()
}
