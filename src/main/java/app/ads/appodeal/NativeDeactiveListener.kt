package app.ads.appodeal

import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import lifecycle.DeactiveListener
import ads.util.Logger

/**
 * Registered with WeldeRoAd after a load, and removes itself after it fires once.
 */
class NativeDeactiveListener(
    val owner: NativeFullScreenAd,
    val request: AdRequest
) : DeactiveListener {
    override fun onDeactive() {
        Logger.log("onAppDeActive")
        // Closes the current ad and starts the next load when the app goes inactive.
        owner.closeAndLoadNext(request)
        WeldeRoAd.run {
            // The contains check makes removal a no-op if the listener was already taken out.
            if (listeners.contains(this@NativeDeactiveListener)) {
                listeners.remove(this@NativeDeactiveListener)
            }
        }
    }

    // One listener per ad: registering the same ad again finds this one.
    override fun equals(other: Any?) = other is NativeDeactiveListener && other.owner === owner

    override fun hashCode() = owner.hashCode()
}
