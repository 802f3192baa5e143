package io.weldero.example

import android.os.Looper
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.platform.PlatformServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // The app's first frames keep its main thread busy while init-apps is fetched.
            val deadline = System.currentTimeMillis() + 60_000
            while (WeldeRoAd.INSTANCE.hostName.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            while (!activity.done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            println("example: ${if (activity.done) "finished" else "timed out"}")
        } finally {
            server.stop()
        }
    }
}
