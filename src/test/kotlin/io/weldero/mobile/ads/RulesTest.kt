/*
 * Checks, under Robolectric, single rules of the ad SDK: how a config response becomes ad info
 * with its defaults and unit conversions, when parsing throws ConfigException and whether it
 * reports changed frequency caps, how an Appodeal adapter counts impressions within a cap window,
 * how Appodeal loads time out against the stubbed SDK, how a failed replica load is judged, and
 * that a request is tracked once per unit. Several tests touch process-wide singletons such as
 * FrequencyStore, WeldeRoAd.INSTANCE and Appodeal, so those tests set the entries they read before
 * they assert.
 */
package io.weldero.mobile.ads

import android.app.Activity
import android.os.Looper
import ads.FrequencyRecord
import ads.fetch.ConfigException
import ads.fetch.ConfigFetcher
import ads.util.FrequencyStore
import app.ads.appodeal.AppodealInterstitialAd
import app.ads.appodeal.AppodealNativeAd
import com.appodeal.ads.Appodeal
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import listener.ConfigResultHandler
import model.AdFormat
import model.AdType
import model.AdTypeMapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Wraps the given object as data.config of a response and parses it for the unit; extra is
     * spliced straight after the config inside data, so it must start with a comma.
     */
    private fun parse(config: String, extra: String = "", unit: String = "u") =
        ConfigFetcher.parseConfig(JSONObject("""{"data":{"config":$config$extra}}"""), ConfigResultHandler(unit, listOf()))

    /**
     * Returns the ConfigException that parsing the raw response throws, or null when parsing
     * succeeds; any other exception still propagates and fails the test.
     */
    private fun configException(json: String, unit: String = "u") = try {
        ConfigFetcher.parseConfig(JSONObject(json), ConfigResultHandler(unit, listOf()))
        null
    } catch (e: ConfigException) {
        e
    }

    @Test
    fun parseConfigDefaultsAndConversions() {
        val defaults = parse("""{"configId":"c"}""")
        assertEquals(listOf(AdType.Weldero, AdFormat.Custom, AdFormat.Custom, AdTypeMapper.Direct),
            listOf(defaults.partnerType, defaults.adType, defaults.partnerAdType, defaults.adTypeMapper))
        // The reject store is keyed by the unit name handed to ConfigResultHandler ("u"), not by
        // the config id ("c").
        assertEquals(listOf("", "c", "u"), listOf(defaults.adUnitId, defaults.adConfigId, defaults.rejectStore.id))
        // Unset limits stay at -1 rather than 0, while the load timeout gets a real default of
        // 5000 ms.
        assertEquals(listOf(-1L, -1L, -1L, 5000L), listOf(defaults.refreshTime, defaults.maxImpressionTime,
            defaults.maxImpressionPerUser, defaults.loadTimeout))
        assertNull(defaults.adContent)

        // adContent arrives as a JSON string with escaped quotes inside the config and is parsed
        // into an object whose data fields are read back below.
        val given = parse("""{"configId":"c","adFormat":"rewarded","partnerId":"appodeal","partnerUnitId":"p",
            "refreshTime":30,"maxImpressionTime":60,"maxImpressionsPerUser":2,"maxLoadTime":0,
            "adContent":"{\"format\":\"native\",\"type\":\"direct\",\"data\":{\"title\":\"t\",\"body\":\"b\",
            \"icon\":\"i\",\"logo\":\"l\",\"url\":\"u\"}}"}""")
        // Seconds become milliseconds (30 to 30 000, 60 to 60 000) and the impression count is
        // kept as is; a maxLoadTime of 0 is not used as a timeout, so this rewarded config falls
        // back to 8000 ms.
        assertEquals(listOf(30_000L, 60_000L, 2L, 8000L), listOf(given.refreshTime, given.maxImpressionTime,
            given.maxImpressionPerUser, given.loadTimeout))
        assertEquals(AdType.Appodeal, given.partnerType)
        assertEquals("t", given.adContent?.data?.title)
        // With no maxLoadTime, a splash config gets 10 000 ms, so the fallback timeout depends on
        // the format.
        assertEquals(10_000L, parse("""{"configId":"c","adFormat":"splash"}""").loadTimeout)
    }

    @Test
    fun parseConfigFailures() {
        // A response with no data, or with data but no config, throws without reporting a
        // frequency change.
        assertFalse(configException("{}")!!.frequencyChanged)
        assertFalse(configException("""{"data":{}}""")!!.frequencyChanged)

        // A stored cap the new frequency list no longer holds is dropped: the caps changed.
        FrequencyStore.frequencies["f"] = mutableListOf("gone" to FrequencyRecord(60_000, 1, 0, 1))
        // This response still throws, yet the frequency list has already been applied to unit "f",
        // whose stored record the exception reports as changed.
        val changed = configException("""{"data":{"config":{},"frequency":[{"configId":"kept"}]}}""", "f")
        assertTrue(changed!!.frequencyChanged)
        assertTrue(FrequencyStore.frequencies["f"]!!.isEmpty())
    }

    @Test
    fun partnerCapCountsOnlyWithinAMatchingWindow() {
        val adapter = AppodealInterstitialAd("partner", -1, 1, 60_000, 5000)
        adapter.adInfo = parse("""{"configId":"c"}""", unit = "capped-partner")
        val now = System.currentTimeMillis()

        // Its window and cap, 60 000 ms and 1, equal the adapter's, and it already holds one
        // impression started now, so no further impression is allowed.
        adapter.frequencyMap["partner"] = FrequencyRecord(60_000, 1, now, 1)
        assertFalse(adapter.isFrequencyAllowed())
        // A record from another cap, or an elapsed window, starts counting again.
        adapter.frequencyMap["partner"] = FrequencyRecord(60_000, 5, now, 1)
        assertTrue(adapter.isFrequencyAllowed())
        // Counting again means the stored count is reset to 0, not just skipped.
        assertEquals(0L, adapter.frequencyMap["partner"]!!.count)
        // Started 120 000 ms ago with a 60 000 ms window, this record has expired, so the cap of 1
        // no longer blocks.
        adapter.frequencyMap["partner"] = FrequencyRecord(60_000, 1, now - 120_000, 1)
        assertTrue(adapter.isFrequencyAllowed())

        // The window starts at its first impression; a later one does not move it.
        val windowed = AppodealInterstitialAd("windowed", -1, 2, 100, 5000)
        // Window 100 ms, cap 2, first impression 90 ms ago: the impression below makes two, but
        // after the 20 ms sleep about 110 ms have passed since the first, so the window is over
        // and showing is allowed; had the impression restarted the window it would still be
        // blocked.
        windowed.frequencyMap["windowed"] = FrequencyRecord(100, 2, System.currentTimeMillis() - 90, 1)
        windowed.onImpression(request(Events()))
        Thread.sleep(20)
        assertTrue(windowed.isFrequencyAllowed())
    }

    @Test
    fun appodealLoadsWaitForTheSdkUntilTheirTimeThenFailAndCanLoadAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Drops callbacks another test may have set and drains any interstitial and native ads the
        // stub still holds, so the loads below start from an empty cache.
        Appodeal.setInterstitialCallbacks(null)
        Appodeal.setNativeCallbacks(null)
        Appodeal.show(activity, Appodeal.INTERSTITIAL, "")
        Appodeal.getNativeAds(Int.MAX_VALUE)
        for (adapter in listOf(AppodealInterstitialAd("slow", -1, -1, -1, 1000), AppodealNativeAd("slow", -1, -1, -1, 1000))) {
            val events = Events()
            // Appodeal loads nothing for a blank key.
            WeldeRoAd.INSTANCE.appodealKey = ""
            adapter.loadAd(request(events, AdRequest.Builder(activity)), false)
            // At 500 ms nothing has been reported; by 1100 ms the adapter's 1000 ms load time has
            // run out and exactly one LOADED_ERROR arrives.
            looper.idleFor(Duration.ofMillis(500))
            assertEquals(emptyList<String>(), events.all)
            looper.idleFor(Duration.ofMillis(600))
            assertEquals(listOf("LOADED_ERROR"), events.all)

            // Once a key is set, the same adapter loads after its timed-out failure within one
            // idle of the main looper, and the earlier error stays in the shared events.
            WeldeRoAd.INSTANCE.appodealKey = "key"
            adapter.loadAd(request(events, AdRequest.Builder(activity)), false)
            looper.idle()
            assertEquals(listOf("LOADED_ERROR", "loaded"), events.all)
        }
    }

    @Test
    fun failedReplicaLoadCountsAsLoadedOnlyWhileFresh() {
        val adapter = AppodealInterstitialAd("replica", 60_000, -1, -1, 5000)
        val events = Events()
        val request = request(events)
        adapter.loadedAt = System.currentTimeMillis()
        // With a 60 000 ms limit, a failed replica load after a load just now reports loaded;
        // after one 120 000 ms ago it reports LOADED_ERROR, and the last call, with false as third
        // argument, reports loaded though loadedAt is still 120 000 ms old.
        adapter.handleLoadResult(false, request, true)
        adapter.loadedAt = System.currentTimeMillis() - 120_000
        adapter.handleLoadResult(false, request, true)
        adapter.handleLoadResult(false, request, false)
        assertEquals(listOf("loaded", "LOADED_ERROR", "loaded"), events.all)
    }

    @Test
    fun theSameRequestIsNotQueuedTwice() {
        val ad = WeldeRoAd.INSTANCE
        // Removes any list left for this unit so the assertion sees only the calls below.
        ad.requestsByUnit.remove("queued")
        val second = request(Events())
        WeldeRoAd.trackRequest(request(Events()), ad, "queued")
        WeldeRoAd.trackRequest(second, ad, "queued")
        WeldeRoAd.trackRequest(second, ad, "queued")
        // Only the latest distinct request remains: the second replaces the first, and tracking
        // the second again leaves a single entry.
        assertEquals(listOf(second), ad.requestsByUnit["queued"])
    }
}
