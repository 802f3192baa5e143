package app.ads.appodeal

import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import lifecycle.DeactiveListener

/**
 * Registered after a reward load, and removes itself from WeldeRoAd after firing once.
 */
class RewardDeactiveListener(
    val owner: RewardAd,
    val request: AdRequest
) : DeactiveListener {
    override fun onDeactive() {
        // Closes the ad and starts the next load when the app goes inactive.
        owner.closeAndLoadNext(request)
        WeldeRoAd.run {
            if (listeners.contains(this@RewardDeactiveListener)) {
                listeners.remove(this@RewardDeactiveListener)
            }
        }
    }

    // One listener per ad: registering the same ad again finds this one.
    override fun equals(other: Any?) = other is RewardDeactiveListener && other.owner === owner

    override fun hashCode() = owner.hashCode()
}
