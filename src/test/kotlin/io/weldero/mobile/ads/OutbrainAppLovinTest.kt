/*
 * Checks Outbrain banners and AppLovin MAX natives shown into a container: which layout is
 * inflated, the texts and images filled in, and which clicks open a URL or post a metric. Most
 * Outbrain tests skip loading by setting a recommendation and loaded on a new OutbrainBannerAd and
 * calling showAd directly, while the unit tests go through the ad controller and the local
 * platform. The layout shown is told apart by its icon view's height converted back to dp.
 */
package io.weldero.mobile.ads

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.outbrain.OutbrainBannerAd
import applovin.NativeAdController
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.outbrain.OBSDK.Entities.OBDisclosure
import com.outbrain.OBSDK.Entities.OBImage
import com.outbrain.OBSDK.Entities.OBRecommendation
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.pub.WeldeRoAdManager
import io.weldero.platform.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutbrainAppLovinTest {
    /**
     * Base of every image and page URL in the recommendations, so their fetches show up in the
     * server's request log.
     */
    private val host = "http://127.0.0.1:18080"
    private lateinit var server: PlatformServer
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        server = startPlatform()
        initSdk()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity).also { activity.setContentView(it) }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Finds a view inside the container's first child, the ad layout last shown.
     */
    private fun <T : View> find(id: Int): T = container.getChildAt(0).findViewById(id)

    // The layout shown, told by its icon's height in dp: 48 Small, 84 Medium, 170 Big.
    private fun iconDp() = (find<ImageView>(R.id.ad_icon).layoutParams.height / activity.resources.displayMetrics.density).toInt()

    /**
     * The thumbnail and logo share the gif flag, so the logo URL ends in logo-true or logo-false;
     * paid drives the disclosure behaviour tested below.
     */
    private fun rec(paid: Boolean = true, gif: Boolean = false) = OBRecommendation(
        "Story", "Source", OBImage("$host/images/thumb.png", gif), paid,
        OBDisclosure("$host/images/choices.png", "$host/pages/about"), true, OBImage("$host/images/logo-$gif.png", gif), "$host/pages/story",
    )

    /**
     * Shows rec through a new adapter marked loaded, with no fetch, into the container set on the
     * given builder, and returns the Events it reported.
     */
    private fun showRec(rec: OBRecommendation, builder: AdRequest.Builder = AdRequest.Builder(activity)) = Events().also {
        OutbrainBannerAd("widget-1", -1, 0, 0).apply { recommendation = rec; loaded = true }
            .showAd(request(it, builder.setView(container)))
    }

    @Test
    fun outbrainUnitShowsTheFirstRecommendationAndOpensItsUrlOnClick() {
        val events = Events()
        // The Medium tag picks the 84 dp layout.
        WeldeRoAdManager.getAdController().show("unit-outbrain",
            request(events, BannerAdRequest.Builder(activity).setTag(BannerAdRequest.AdTag.Medium).setView(container)))

        assertTrue(idleUntil { "showed" in events.all })
        assertEquals(listOf("loaded", "showed"), events.all)
        assertEquals(84, iconDp())
        assertEquals("A paid story from widget-1 on home", find<TextView>(R.id.tv_ads).text.toString())
        assertEquals("Sponsor of home (widget-1)", find<TextView>(R.id.ad_body).text.toString())
        // The paid thumbnail is requested from the server and then set on the icon view as a
        // bitmap.
        assertTrue(idleUntil { server.requests.contains("/images/widget-1-paid.png") })
        assertTrue(idleUntil { find<ImageView>(R.id.ad_icon).drawable is BitmapDrawable })

        // Clicking the ad view starts an ACTION_VIEW activity for the recommendation's page.
        find<View>(R.id.ad_view).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("$host/pages/home/widget-1-paid", intent.dataString)
    }

    @Test
    fun appLovinUnitShowsItsNativeAndPostsItsClick() {
        val events = Events()
        // The MAX native view becomes the container's first child.
        WeldeRoAdManager.getAdController().show("unit-applovin", request(events, NativeAdRequest.Builder(activity).setView(container)))

        assertTrue(idleUntil { "showed" in events.all })
        assertEquals(listOf("loaded", "showed"), events.all)
        val view = container.getChildAt(0) as MaxNativeAdView
        // Clicking the native view posts a click metric for the unit.
        view.performClick()
        assertTrue(idleUntil { server.metrics.any { it.getString("metric") == "click" && it.getString("adUnitId") == "unit-applovin" } })
    }

    @Test
    fun disclosureIconAndItsClickOnlyForPaidRecommendations() {
        // An unpaid recommendation leaves the disclosure icon without a click listener.
        showRec(rec(paid = false))
        assertFalse(find<ImageView>(R.id.iv_ad_choices).hasOnClickListeners())

        // A paid one opens the disclosure page on click and fetches the disclosure image.
        showRec(rec(paid = true))
        find<ImageView>(R.id.iv_ad_choices).performClick()
        assertEquals("$host/pages/about", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(idleUntil { server.requests.contains("/images/choices.png") })
    }

    @Test
    fun gifThumbnailShowsThroughGifViewAndAVideoLogoLoadsOnlyWhenNotGif() {
        // A GIF thumbnail still ends as a bitmap in the icon view.
        showRec(rec(gif = true))
        assertTrue(idleUntil { find<ImageView>(R.id.ad_icon).drawable is BitmapDrawable })

        // With gif false the logo loads into ad_media, and the logo-true URL from the GIF show is
        // never requested.
        showRec(rec(gif = false))
        assertTrue(idleUntil { find<ImageView>(R.id.ad_media).drawable is BitmapDrawable })
        assertFalse(server.requests.contains("/images/logo-true.png"))
    }

    @Test
    fun sizeTagOrNativeSizeChoosesTheLayout() {
        // A plain AdRequest gives the 48 dp Small layout; the Big tag gives 170 and the Medium
        // native size 84.
        showRec(rec())
        assertEquals(48, iconDp())
        showRec(rec(), BannerAdRequest.Builder(activity).setTag(BannerAdRequest.AdTag.Big))
        assertEquals(170, iconDp())
        showRec(rec(), NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Medium))
        assertEquals(84, iconDp())
    }

    @Test
    fun showBeforeTheFetchAnsweredIsAShowErrorAndClearsTheContainer() {
        val events = Events()
        val ad = OutbrainBannerAd("widget-1", -1, 0, 0)
        val request = request(events, AdRequest.Builder(activity).setView(container))
        // Loading puts one child into the container at once, before the fetch answers.
        ad.loadAd(request)
        assertEquals(1, container.childCount)

        // Showing before that answer reports SHOW_ERROR and empties the container.
        ad.showAd(request)
        assertEquals(listOf("SHOW_ERROR"), events.all)
        assertEquals(0, container.childCount)
    }

    @Test
    fun maxLoadFailureResetsTheNative() {
        val events = Events()
        // A native is set beforehand so its reset after the failed MAX load can be seen.
        val ad = NativeAdController(" ", -1, 0, 0).apply { nativeAd = MaxAd("earlier") }
        ad.loadAd(request(events, NativeAdRequest.Builder(activity).setView(container)))

        assertTrue(idleUntil { events.all == listOf("LOADED_ERROR") })
        assertNull(ad.nativeAd)
    }
}
