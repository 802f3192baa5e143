/*
 * Runs the SDK end to end against the local platform server under Robolectric. A loaded
 * interstitial opens a test-mode screen only while Logger.testMode is on; that screen lists the
 * unit's config and finishes when the ad is shown and hidden. A rewarded ad whose activity stops
 * loses its listener and has its unit requested again. Before each test the server starts and the
 * SDK is reset and initialized, and after it the server stops.
 */
package io.weldero.mobile.ads

import android.app.Activity
import android.widget.TextView
import ads.util.ActiveRequestRegistry
import ads.util.Logger
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.ads.pub.WeldeRoAdManager
import io.weldero.mobile.testmode.TestModeActivity
import io.weldero.platform.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestModeAndInactiveTest {
    /**
     * Replaced in every setUp and stopped in tearDown, since startPlatform always binds the same
     * fixed port.
     */
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = startPlatform()
        initSdk()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun testModeOpensTheDebugScreenWhichClosesWithTheAd() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val events = Events()
        WeldeRoAdManager.getAdController().load("unit-interstitial", request(events, AdRequest.Builder(activity)))
        assertTrue(idleUntil { "loaded" in events.all })
        // The loaded adapter is taken from ActiveRequestRegistry.active, matched by unit name.
        val adapter = ActiveRequestRegistry.active.first { it.getAdUnitName() == "unit-interstitial" }

        // Test mode is still off here, as startPlatform resets it, so openTestMode starts no
        // activity.
        adapter.openTestMode(activity)
        assertNull(shadowOf(activity).nextStartedActivity)

        Logger.testMode = true
        adapter.openTestMode(activity)
        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(TestModeActivity::class.java, intent).setup().get()
        val log = screen.findViewById<TextView>(R.id.tv_log).text.toString()
        // The log text is the failure message, so a mismatch shows what the debug screen wrote.
        assertTrue(log, log.contains("\"AdUnit\": \"unit-interstitial\"") && log.contains("\"PartnerID\": \"interstitial-placement\"") &&
            log.contains("\"Refresh/Timeout\": \"-1\"") && log.contains("\"ImpressionPer\": \"-1/-1\""))

        WeldeRoAdManager.getAdController().show("unit-interstitial", request(events, AdRequest.Builder(activity)))
        // Showing the ad ends with its hide and the debug screen finishing.
        assertTrue(idleUntil { "hide" in events.all && screen.isFinishing })
    }

    @Test
    fun stoppingTheAppWithARewardedUpClosesItAndLoadsTheNext() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val events = Events()
        WeldeRoAdManager.getAdController().show("unit-rewarded", request(events, AdRequest.Builder(controller.get())))
        // The wait ends only once the ad has hidden and an active request for the unit exists.
        assertTrue(idleUntil { "hide" in events.all && ActiveRequestRegistry.active.any { it.getAdUnitName() == "unit-rewarded" } })
        // Shown again, the same ad keeps its one listener.
        WeldeRoAdManager.getAdController().show("unit-rewarded", request(events, AdRequest.Builder(controller.get())))
        assertTrue(idleUntil { events.all.count { it == "showed" } == 2 })
        assertEquals(1, WeldeRoAd.listeners.size)

        // Pausing and stopping the host empties WeldeRoAd.listeners before the looper runs; the
        // unit's next request appears only after idling.
        controller.pause().stop()
        assertTrue(WeldeRoAd.listeners.isEmpty())
        assertTrue(idleUntil { ActiveRequestRegistry.active.any { it.getAdUnitName() == "unit-rewarded" } })
    }
}
