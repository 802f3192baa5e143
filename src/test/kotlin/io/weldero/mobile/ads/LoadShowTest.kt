/*
 * Runs the load and show flow through the ad controller against the local platform: the config
 * request, the events the app receives, metrics posted back, loads queued behind one another,
 * rejection of configs that fail or are capped, and frequency caps read back after their in-memory
 * maps are cleared. loadedFor looks in the active-request registry and is how tests wait for the
 * next ad loaded after a show. The queued-load tests hold the platform's answer with a blocking
 * ResponseCache until both loads are issued.
 */
package io.weldero.mobile.ads

import android.app.Activity
import ads.util.ActiveRequestRegistry
import ads.util.FrequencyCap
import ads.util.AdUtils
import ads.util.FrequencyStore
import app.ads.appodeal.AppodealInterstitialAd
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.ads.pub.WeldeRoAdManager
import io.weldero.platform.PlatformServer
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import util.FrequencyStorage
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoadShowTest {
    private lateinit var server: PlatformServer
    private lateinit var activity: Activity
    /**
     * A getter, so every use reads the controller after setUp has initialised the SDK.
     */
    private val controller get() = WeldeRoAdManager.getAdController()

    @Before
    fun setUp() {
        server = startPlatform()
        initSdk()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A request carrying the test's Activity; the test that needs no Activity calls request
     * without a builder.
     */
    private fun appRequest(events: Events) = request(events, AdRequest.Builder(activity))

    /**
     * True once any active request for the unit is registered, which is how loads that follow a
     * show are awaited.
     */
    private fun loadedFor(unit: String) = ActiveRequestRegistry.active.any { it.getAdUnitName() == unit }

    @Test
    fun showLoadsThroughThePlatformShowsReportsAndLoadsTheNext() {
        val events = Events()
        // Show without a preload: the ad is loaded, shown and closed, seen as events in that
        // order.
        controller.show("unit-interstitial", appRequest(events))

        assertTrue(idleUntil { "hide" in events.all })
        assertEquals(listOf("loaded", "showed", "hide"), events.all)
        assertTrue(idleUntil { loadedFor("unit-interstitial") })
        // The unit's first config request carries location, device type, app version and ad format
        // as query parameters.
        val config = server.requests.first { it.startsWith("/ad-unit-configs/?adUnitId=unit-interstitial") }
        assertTrue(config, config.contains("location=US") && config.contains("device=mobile") &&
            config.contains("appVersion=1.0") && config.contains("adFormat=interstitial"))
        // The impression metric names the unit, the platform's config id and the partner placement
        // id.
        assertTrue(idleUntil {
            server.metrics.any {
                it.getString("metric") == "impression" && it.getString("adUnitId") == "unit-interstitial" &&
                    it.getString("configId") == "cfg-interstitial-1" && it.getString("partnerId") == "interstitial-placement"
            }
        })
    }

    @Test
    fun preloadedRewardedShowsAndTellsTheReward() {
        val events = Events()
        // A preload on its own reports only loaded.
        controller.load("unit-rewarded", appRequest(events))
        assertTrue(idleUntil { loadedFor("unit-rewarded") })
        assertEquals(listOf("loaded"), events.all)

        controller.show("unit-rewarded", appRequest(events))
        assertTrue(idleUntil { "hide" in events.all })
        assertEquals(listOf("loaded", "showed", "hide"), events.all)
        // The reward reaches the listener as well as the three events.
        assertEquals(true, events.rewarded)
    }

    // Loads the unit twice, the platform's answer held until the second request has joined the queue.
    private fun loadTwiceBeforeThePlatformAnswers(unit: String, first: Events, queued: Events) {
        // Counted down only after both loads are issued, releasing the held network calls.
        val answer = CountDownLatch(1)
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: MutableMap<String, MutableList<String>>): CacheResponse? {
                // Every HTTP lookup blocks here until the latch opens or ten seconds pass;
                // returning null means no cached answer, so the real request then goes ahead.
                answer.await(10, TimeUnit.SECONDS)
                return null
            }
            override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
        })
        try {
            controller.load(unit, appRequest(first))
            controller.load(unit, appRequest(queued))
        } finally {
            // Released and the cache removed in finally, so an exception in a load cannot leave
            // later requests blocked.
            answer.countDown()
            ResponseCache.setDefault(null)
        }
    }

    @Test
    fun requestQueuedBehindALoadGetsTheSameAnswer() {
        val first = Events()
        val queued = Events()
        // unit-none has no ad: the first and the queued request both get NO_AD from the one
        // answer, the unit's queue entry is then removed, and an sdk_request metric is posted.
        loadTwiceBeforeThePlatformAnswers("unit-none", first, queued)
        assertTrue(idleUntil { first.all == listOf("NO_AD") && queued.all == listOf("NO_AD") })
        assertTrue(WeldeRoAd.INSTANCE.requestsByUnit["unit-none"] == null)
        assertTrue(idleUntil { server.metrics.any { it.getString("metric") == "sdk_request" && it.getString("adUnitId") == "unit-none" } })

        val loaded = Events()
        val queuedLoaded = Events()
        // For a unit with an ad, both requests receive loaded from the one answer.
        loadTwiceBeforeThePlatformAnswers("unit-rewarded", loaded, queuedLoaded)
        assertTrue(idleUntil { loaded.all == listOf("loaded") && queuedLoaded.all == listOf("loaded") })
    }

    @Test
    fun failedPartnerIsRejectedAndThePlatformAskedAgainUntilNoneIsLeft() {
        // Without an Activity the interstitial cannot show.
        val events = Events()
        // Without an Activity the loaded interstitial fails to show, its config is rejected and
        // the platform asked again, and with no config left the app gets NO_AD.
        controller.show("unit-interstitial", request(events))

        assertTrue(idleUntil { "NO_AD" in events.all })
        assertEquals(listOf("loaded", "NO_AD"), events.all)
        assertTrue(server.requests.any {
            it.startsWith("/ad-unit-configs/?adUnitId=unit-interstitial") && it.contains("rejectConfigId=cfg-interstitial-1")
        })
    }

    @Test
    fun capsRejectTheNextShowAndAreReadBackAfterARestart() {
        val events = Events()
        controller.show("unit-capped", appRequest(events))
        assertTrue(idleUntil { "hide" in events.all })
        // unit-capped allows one show, so the second is rejected by frequency.
        controller.show("unit-capped", appRequest(events))
        assertTrue(idleUntil { "REJECT_BY_FREQUENCY" in events.all })

        // The partner cap of one reached, the config goes to the platform as rejected.
        val capped = Events()
        controller.show("unit-frequency", appRequest(capped))
        assertTrue(idleUntil { "hide" in capped.all })
        controller.show("unit-frequency", appRequest(capped))
        assertTrue(idleUntil { "NO_AD" in capped.all })
        // The latest request for the unit carries the capped config as rejectConfigId.
        assertTrue(server.requests.last { it.contains("unit-frequency") }.contains("rejectConfigId=cfg-frequency-1"))

        // Once the background saves are done, a new start reads the unit, config and partner caps back.
        assertTrue(idleUntil { WeldeRoAd.ioScope.coroutineContext.job.children.none() })
        // Emptying the three in-memory cap maps acts as a restart; awaitConfig must then read them
        // back from storage.
        FrequencyCap.cappedStates.clear()
        FrequencyStore.frequencies.clear()
        FrequencyStorage.maps.clear()
        runBlocking { AdUtils.awaitConfig() }
        // The unit cap is read back, so unit-capped still cannot show.
        assertFalse(FrequencyCap.canShow("unit-capped", System.currentTimeMillis()))
        assertEquals(listOf("cfg-frequency-1"), FrequencyStore.frequencies["unit-frequency"]?.map { it.first })
        // A new adapter for frequency-placement is not allowed either, so the partner's count was
        // read back too.
        assertFalse(AppodealInterstitialAd("frequency-placement", -1, 1, 3_600_000, 5000).isFrequencyAllowed())
    }
}
