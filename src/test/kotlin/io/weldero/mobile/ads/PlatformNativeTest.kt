/*
 * Shows the platform's own ad types, direct native, direct banner and OpenRTB native, into a
 * container and checks the filled layout, images fetched from the local server, the ad kept ready
 * for the next show, and rejection of unusable payloads. A separate test loads raw JSON payloads
 * into WeldeRoNativeAd to see which are accepted and whether one adapter can be loaded twice.
 */
package io.weldero.mobile.ads

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ads.nativead.NativeAdPresenter
import ads.nativead2.WeldeRoNativeAd
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.base.NativeAdViewBinder
import io.weldero.platform.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformNativeTest {
    private lateinit var server: PlatformServer
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        server = startPlatform()
        initSdk()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    @After
    fun tearDown() = server.stop()

    private fun show(unit: String, builder: AdRequest.Builder, events: Events = Events()) = showIn(container, unit, builder, events)

    /**
     * The container's last child, so checks apply to the most recent show even if earlier views
     * remain.
     */
    private fun shown() = container.getChildAt(container.childCount - 1)

    private fun text(id: Int) = shown().findViewById<TextView>(id).text.toString()

    @Test
    fun directNativeShowsItsContentInTheRequestedSize() {
        // The Medium size shows the video frame, fills headline and call to action from the ad,
        // and loads the icon over HTTP.
        show("unit-direct-native", NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Medium))
        assertEquals(android.view.View.VISIBLE, shown().findViewById<FrameLayout>(R.id.ad_video).visibility)
        assertEquals("Sample native title", text(R.id.ad_headline))
        assertEquals("Open", text(R.id.ad_call_to_action))
        assertTrue(idleUntil { shown().findViewById<ImageView>(R.id.ad_icon).drawable != null &&
            server.requests.any { it.startsWith("/images/logo") } })
    }

    @Test
    fun directBannerShowsItsTitle() {
        show("unit-direct-banner", BannerAdRequest.Builder(activity).setTag(BannerAdRequest.AdTag.Small))
        // At show the banner's title goes into its body view.
        assertEquals("Sample banner title", text(R.id.ad_body))
    }

    @Test
    fun openRtbShowsThePayloadsAssets() {
        // Only non-empty texts are required from the OpenRTB assets; the logo image arrives later,
        // so it is waited for.
        show("unit-ortb", NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Big))
        assertTrue(text(R.id.ad_headline).isNotEmpty())
        assertTrue(text(R.id.ad_body).isNotEmpty())
        assertTrue(idleUntil { shown().findViewById<ImageView>(R.id.ad_logo).drawable != null })
    }

    @Test
    fun aSecondShowIsServedByTheAdLoadedAfterTheFirst() {
        for (unit in listOf("unit-direct-native", "unit-direct-banner", "unit-ortb")) {
            // The first show leaves the next ad loaded, so the second reports only showed.
            show(unit, AdRequest.Builder(activity))
            assertEquals(listOf("showed"), show(unit, AdRequest.Builder(activity)).all)
        }
    }

    @Test
    fun malformedPayloadIsRejectedAndTheNextConfigServes() {
        // The first config's payload is malformed; it is sent back as rejected and the next config
        // serves, so the app sees loaded then showed.
        val events = show("unit-ortb-fallback", NativeAdRequest.Builder(activity))
        assertEquals(listOf("loaded", "showed"), events.all)
        assertTrue(server.requests.any { it.contains("unit-ortb-fallback") && it.contains("rejectConfigId=cfg-ortb-bad") })

        // When every config fails the app gets only NO_AD.
        val none = show("unit-all-fail", NativeAdRequest.Builder(activity))
        assertEquals(listOf("NO_AD"), none.all)
    }

    @Test
    fun openRtbPayloadNeedsItsLinkAndPlacesForRequiredAssetsAndIsReused() {
        val events = Events()
        // Each call makes a new adapter from a raw payload and loads it into the container,
        // reporting to the shared events.
        fun load(payload: String) = WeldeRoNativeAd(payload, -1, -1, -1).also {
            it.loadAd(request(events, NativeAdRequest.Builder(activity).setView(container)), false)
        }
        // No link object, so the load fails.
        load("""{"assets":[{"id":1,"title":{"text":"t"}}]}""")
        // A link is present, but the video asset is required, and this load fails too.
        load("""{"link":{"url":"u"},"assets":[{"id":1,"required":1,"video":{"vasttag":"v"}}]}""")
        assertEquals(listOf("LOADED_ERROR", "LOADED_ERROR"), events.all)

        // Link, title and an optional video load; loading the same adapter again reports a second
        // loaded.
        val loaded = load("""{"link":{"url":"u"},"assets":[{"id":1,"title":{"text":"t"}},{"id":2,"video":{"vasttag":"v"}}]}""")
        loaded.loadAd(request(events, NativeAdRequest.Builder(activity).setView(container)), false)
        assertEquals(listOf("LOADED_ERROR", "LOADED_ERROR", "loaded", "loaded"), events.all)
    }

    @Test
    fun customRequestShowsTheAppsLayoutWithTheAdsTexts() {
        // The app's own layout and its ids; the same binder serves both a direct native and an
        // OpenRTB ad.
        val binder = NativeAdViewBinder(R.layout.weldero_direct_native_small, R.id.ad_headline, R.id.ad_body,
            R.id.ad_icon, R.id.ad_call_to_action, R.id.ad_video)
        show("unit-direct-native", NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Custom)
            .setNativeAdViewBinder(binder))
        assertEquals("Sample native title", text(R.id.ad_headline))
        show("unit-ortb", NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Custom)
            .setNativeAdViewBinder(binder))
        assertTrue(text(R.id.ad_call_to_action).isNotEmpty())
    }
}
