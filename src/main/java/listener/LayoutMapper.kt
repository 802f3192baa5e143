/*
 * Counts activity starts minus stops. When the count reaches zero or below, it resets to zero and
 * calls onDeactive on each DeactiveListener in WeldeRoAd.listeners.
 */
package listener

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.weldero.mobile.ads.pub.WeldeRoAd
import lifecycle.DeactiveListener

/** Tells the registered DeactiveListeners when the app's last started activity stops. */
class LayoutMapper(ad: WeldeRoAd) : Application.ActivityLifecycleCallbacks {
    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        if (started <= 0) {
            // Clamping stops a surplus stop, such as one for an activity started before
            // registration, from leaving the count negative and delaying the next call.
            started = 0
            WeldeRoAd.listeners.filterIsInstance<DeactiveListener>().forEach { it.onDeactive() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
