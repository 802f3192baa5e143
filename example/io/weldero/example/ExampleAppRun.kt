/*
 * Runs the steps of ExampleActivity under Robolectric against a local PlatformServer, and drives
 * the main looper by hand until the activity sets done or 60 seconds pass. It replaces the
 * activity's sendToBackground hook with a pause, stop, start and resume cycle. It builds and sets
 * up any TestModeActivity that the activity starts, and tears that screen down once it is
 * finishing. The server is stopped in finally whether the run finishes, times out or throws.
 */
package io.weldero.example

import android.os.Looper
import android.widget.TextView
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.testmode.TestModeActivity
import io.weldero.platform.PlatformServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Runs the example app on Robolectric (the host) against the platform's stand-in server:
 * mvn test -Dtest=ExampleAppRun
 */
@RunWith(RobolectricTestRunner::class)
class ExampleAppRun {
    @Test
    fun run() {
        val server = PlatformServer(18080, File("stubs/io/weldero/platform/platform-data.json")).start()
        try {
            val controller = Robolectric.buildActivity(ExampleActivity::class.java)
            val activity = controller.get()
            var screen: ActivityController<TestModeActivity>? = null
            var screenClosed = false
            // A finished activity is stopped and destroyed, as the system would.
            fun closeFinishedScreen() {
                // screenClosed keeps the teardown from running twice, because this check runs on
                // every loop pass and again before backgrounding.
                if (screen?.get()?.isFinishing == true && !screenClosed) {
                    screenClosed = true
                    println("example: the test screen closed with its unit's ad")
                    screen?.pause()?.stop()?.destroy()
                }
            }
            // The listener counts printed before and after the lifecycle cycle show whether the
            // SDK's listeners survive it. next() then moves on, since this hook is itself a step.
            activity.sendToBackground = {
                closeFinishedScreen()
                println("example: ${WeldeRoAd.listeners.size} SDK listener(s) registered; the app goes to the background")
                controller.pause().stop().start().resume()
                println("example: back in front; ${WeldeRoAd.listeners.size} SDK listener(s) registered")
                activity.next()
            }
            controller.setup()
            // The app's first frames keep its main thread busy while init-apps is fetched.
            val deadline = System.currentTimeMillis() + 60_000
            // Polls every 20 ms without idling the looper, and shares the deadline with the step
            // loop, so a slow start leaves less time for the steps.
            while (WeldeRoAd.INSTANCE.appodealKey.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            while (!activity.done && System.currentTimeMillis() < deadline) {
                // Runs main-looper tasks that fall due within 50 ms of virtual time, which
                // delivers the SDK's posted callbacks and moves the steps along.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                closeFinishedScreen()
                // Robolectric records startActivity instead of launching it. The recorded intent
                // is set up here, and next() is called because openTestScreen's step never ends by
                // itself.
                shadowOf(activity).nextStartedActivity?.let { intent ->
                    screen = Robolectric.buildActivity(TestModeActivity::class.java, intent).setup()
                    println("example: test screen shows:\n" + screen?.get()?.findViewById<TextView>(R.id.tv_log)?.text)
                    activity.next()
                }
                Thread.sleep(10)
            }
            // Only prints the outcome and asserts nothing.
            println("example: ${if (activity.done) "finished" else "timed out"}")
        } finally {
            server.stop()
        }
    }
}
