/*
 * Covers SDK initialisation against the local platform: the init request sent with the app key,
 * what parseInit reads from the init JSON, and how checkInitReady turns WeldeRoAd's success and
 * failure counts into the listener's done or INIT_ERROR. The readiness tests set those counters
 * and the adsReady flag directly, then idle the main looper before checking what the listener got.
 */
package io.weldero.mobile.ads

import android.os.Looper
import ads.fetch.InitFetcher
import ads.util.ActiveRequestRegistry
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.ads.pub.WeldeRoAdManager
import io.weldero.platform.PlatformServer
import model.AdFormat
import model.AdTagMapping
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = startPlatform()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun initFetchesPartnerKeysAndUnitsThenAnswersDoneAgainOnRepeat() {
        // The Events returned by initSdk keep listening, so the repeated init below must add a
        // second done to them.
        val events = initSdk()

        // The init request carries the app key from the application as appId.
        assertTrue(server.requests.any { it == "/v2/init-apps/?appId=example-app-key" })
        assertEquals("stand-in-appodeal-key", WeldeRoAd.INSTANCE.appodealKey)
        assertEquals("http://127.0.0.1:18080/pages/home", WeldeRoAd.INSTANCE.location)
        // Each ad unit in the init answer is registered as a tag mapping with its format.
        assertTrue(AdTagMapping("unit-rewarded", AdFormat.Rewarded) in ActiveRequestRegistry.units)

        // Initialising again on an SDK already set up still answers done.
        WeldeRoAdManager.getInstance().init(RuntimeEnvironment.getApplication())
        assertTrue(idleUntil { events.all.count { it == "done" } == 2 })
    }

    @Test
    fun appWithoutMetaDataInitialisesWithTheFallbackKey() {
        val app = RuntimeEnvironment.getApplication()
        // With the application's meta-data removed there is no key to read, so init falls back to
        // pub-app-id-1233 as appId.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = null
        WeldeRoAd.host = "http://127.0.0.1:18080"
        initSdk()
        assertTrue(server.requests.any { it == "/v2/init-apps/?appId=pub-app-id-1233" })
    }

    @Test
    fun parseInitRegistersUnitsOnceAndReadsKeysByPartner() {
        val json = JSONObject(
            """{"data":{"partners":[{"partnerId":"pangle","appKeyId":"p"},{"partnerId":"appodeal","appKeyId":"a"},
            {"partnerId":"admob","appKeyId":"x"}],"adUnits":[{"adUnitId":"u","adFormat":"banner"}]}}"""
        )
        val result = InitFetcher.parseInit(json)
        // Parsing the same JSON twice still leaves a single unit registered, so units are not
        // added twice.
        InitFetcher.parseInit(json)

        // Keys are matched by partnerId: pangle's appKeyId fills pangleAppId and appodeal's fills
        // appodealKey, admob's fills neither, and the absent location and unityGameId come back as
        // empty strings.
        assertEquals(listOf("", "", "p", "a"), listOf(result.location, result.unityGameId, result.pangleAppId, result.appodealKey))
        assertEquals(1, ActiveRequestRegistry.units.size)
    }

    @Test
    fun checkInitReadyNeedsTwoSuccessesAndReadinessAndErrsAfterSixFailures() {
        val events = Events()
        val ad = WeldeRoAd.INSTANCE
        ad.initListener = events
        ad.successCount = 2
        // Two successes without adsReady, then adsReady with one success: neither fires anything,
        // so both conditions are needed together.
        ad.checkInitReady(events)
        ad.adsReady = true
        ad.successCount = 1
        ad.checkInitReady(events)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), events.all)

        // Six failures make checkInitReady report INIT_ERROR and reset failureCount to zero.
        ad.failureCount = 6
        ad.checkInitReady(events)
        assertTrue(idleUntil { events.all == listOf("INIT_ERROR") })
        assertEquals(0, ad.failureCount)

        ad.successCount = 2
        // Two successes with adsReady give done; the second call adds no further event.
        ad.checkInitReady(events)
        ad.checkInitReady(events)
        assertTrue(idleUntil { events.all == listOf("INIT_ERROR", "done") })
    }

    @Test
    fun unreachablePlatformCountsFourFailures() {
        // With the server stopped, handleInit cannot connect and counts four failures; the
        // platform is started again so tearDown has a server to stop.
        server.stop()
        WeldeRoAd.INSTANCE.adsReady = true
        InitFetcher.handleInit("http://127.0.0.1:18080/v2/init-apps/?appId=k", InitFetcher(ads.listener.SdkInitializer(WeldeRoAd.INSTANCE, RuntimeEnvironment.getApplication())))
        assertEquals(4, WeldeRoAd.INSTANCE.failureCount)
        server = startPlatform()
    }
}
