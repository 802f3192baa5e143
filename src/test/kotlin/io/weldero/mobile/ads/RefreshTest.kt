/*
 * Covers timed reloads and visibility-driven loads of an Appodeal interstitial adapter. One test
 * arms the scheduled timeout on a busy adapter and waits until loadedAt turns positive. The other
 * posts a load for a view in an activity and checks that nothing loads while the activity is only
 * paused, and that it loads once the activity resumes or when the activity is a plain Activity.
 */
package io.weldero.mobile.ads

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.ads.appodeal.AppodealInterstitialAd
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.platform.PlatformServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.TimeoutScheduler
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = startPlatform()
        initSdk()
    }

    @After
    fun tearDown() {
        // A timed reload arms the next one on each load; stopped here so that it cannot take over
        // Appodeal's callbacks in later tests.
        TimeoutScheduler.futures.values.forEach { it.cancel(true) }
        server.stop()
    }

    @Test
    fun timedReloadExpiresTheLoadedAdAndLoadsAgain() {
        val adapter = AppodealInterstitialAd("timed", 300, -1, -1, 5000)
        // busy is set before scheduling the timeout.
        adapter.busy = true
        adapter.scheduleTimeout(request(Events()))
        // A positive loadedAt shows the timed reload ran a load.
        assertTrue(idleUntil { adapter.loadedAt > 0 })
    }

    @Test
    fun visibleViewReloadsByItsActivitysLifecycle() {
        // Set up and then paused, so the activity is not resumed when watching begins.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().pause()
        val started = watch(controller.get())
        // Advances the main looper by 1.5 s while the activity stays paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // An activity only started keeps watching; a resumed one resets and reloads.
        assertTrue(started.loadedAt < 0)
        controller.resume()
        assertTrue(idleUntil { started.loadedAt > 0 })

        // With a plain Activity the watched view still ends up loaded.
        val plain = watch(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(idleUntil { plain.loadedAt > 0 })
    }

    private fun watch(activity: Activity): AppodealInterstitialAd {
        val view = FrameLayout(activity)
        activity.setContentView(view)
        // Named after the activity class, so each watched adapter gets a distinct placement.
        val adapter = AppodealInterstitialAd("watched-${activity.javaClass.simpleName}", 500, -1, -1, 5000)
        adapter.postWhenVisible(view, AdRequest.Builder(activity).setView(view).build())
        return adapter
    }
}
