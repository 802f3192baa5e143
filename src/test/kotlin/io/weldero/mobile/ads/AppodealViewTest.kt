/*
 * Exercises how Appodeal banner, MREC, native and full-screen units are placed into views under
 * Robolectric, with a local platform started and the SDK initialised before each test. Inline
 * units are shown into a FrameLayout set as the activity's content, and the tests check the view
 * class, its height in pixels and the events the request reported. Full-screen units are found as
 * the last child of android.R.id.content, an overlay added over the container. The activity
 * controller is kept so the lifecycle test can pause, stop, restart and resume the same activity.
 */
package io.weldero.mobile.ads

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import ads.util.ActiveRequestRegistry
import app.ads.appodeal.AppodealNativeAd
import app.ads.appodeal.CustomNativeAdView
import com.appodeal.ads.BannerView
import com.appodeal.ads.MrecView
import com.appodeal.ads.nativead.NativeAdView
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.base.NativeAdViewBinder
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.ads.pub.WeldeRoAdManager
import io.weldero.platform.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppodealViewTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private lateinit var server: PlatformServer
    /**
     * Kept alongside the activity so lifecycle tests can drive pause, stop, restart and resume on
     * it.
     */
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * Inline ads are shown into this view, so its children are the ad views the tests inspect.
     */
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        // The platform must be up before initSdk, because initialisation sends its requests to it.
        server = startPlatform()
        initSdk()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Every show goes into the container; the returned Events list what the request reported, in
     * order.
     */
    private fun show(unit: String, builder: AdRequest.Builder, events: Events = Events()) = showIn(container, unit, builder, events)

    /**
     * Converts dp to pixels with the display density and truncates, so at density 1.5, 60 dp gives
     * 90 px; banner heights are compared in these pixels.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    @Test
    fun bannerTagsShowABannerOrAnMrecOfTheirHeight() {
        // The Small tag yields a BannerView 60 dp tall at child 0.
        show("unit-banner", BannerAdRequest.Builder(activity).setTag(BannerAdRequest.AdTag.Small))
        assertTrue(container.getChildAt(0) is BannerView)
        assertEquals(dp(60), container.getChildAt(0).layoutParams.height)

        // Child 0 is read again after this show, so the Big tag's MrecView, 250 dp tall, must be
        // the one there.
        show("unit-banner", BannerAdRequest.Builder(activity).setTag(BannerAdRequest.AdTag.Big))
        assertTrue(container.getChildAt(0) is MrecView)
        assertEquals(dp(250), container.getChildAt(0).layoutParams.height)
    }

    @Test
    fun fullScreenUnitsShowOverTheActivityAndCloseToTheNextLoad() {
        // Both full-screen units take the same path: they show over the activity, not inside the
        // container.
        for (unit in listOf("unit-mrec-full", "unit-native-full")) {
            val events = show(unit, AdRequest.Builder(activity))
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            // The overlay is the content view's last child, added after the container; its child 1
            // is the close button clicked below.
            val overlay = content.getChildAt(content.childCount - 1) as ViewGroup
            // Before closing, a full-screen show has reported only loaded and then showed.
            assertEquals(listOf("loaded", "showed"), events.all)

            (overlay.getChildAt(1) as Button).performClick()
            // Closing is not immediate, so hide is waited for; by then the overlay has been
            // detached from its parent.
            assertTrue(idleUntil { "hide" in events.all })
            assertEquals(null, overlay.parent)
        }
        // The MREC's next load after the close shows again, and tells the app again.
        assertTrue(idleUntil { ActiveRequestRegistry.active.any { it.getAdUnitName() == "unit-mrec-full" && it.busy } })
        // The ad loaded after the close serves this show, so the request reports showed with no
        // loaded.
        assertEquals(listOf("showed"), show("unit-mrec-full", AdRequest.Builder(activity)).all)
        // One listener for each ad, the MREC's shown twice.
        assertEquals(2, WeldeRoAd.listeners.size)
    }

    @Test
    fun appGoingInactiveClosesTheFullScreenAdAndLoadsTheNext() {
        for (unit in listOf("unit-mrec-full", "unit-native-full")) {
            show(unit, AdRequest.Builder(activity))
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            // The content view holds the container plus the full-screen overlay, hence two
            // children.
            assertEquals(2, content.childCount)

            // Pausing and stopping the activity removes the overlay, leaving only the container,
            // and leaves no WeldeRoAd listener.
            controller.pause().stop()
            assertEquals(1, content.childCount)
            assertTrue(WeldeRoAd.listeners.isEmpty())
            // A request for the same unit is registered afterwards, so the next ad is loaded after
            // the forced close.
            assertTrue(idleUntil { ActiveRequestRegistry.active.any { it.getAdUnitName() == unit } })
            // Brings the activity back to resumed so the next unit in the loop starts from the
            // same state.
            controller.restart().resume()
        }
    }

    @Test
    fun nativeSizesShowTheirLayoutWithTheRequestsColours() {
        val red = Color.RED
        // The Big size's layout is shown; the request's CTA colour becomes the call-to-action
        // button's background tint and the background resource is set on the ad view.
        show("unit-native", NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Big)
            .setColorCTA(red).setBackgroundResource(android.R.drawable.btn_default))
        val view = container.getChildAt(0) as NativeAdView
        assertEquals(1, container.childCount)
        assertEquals(red, view.findViewById<Button>(R.id.ad_call_to_action)!!.backgroundTintList!!.defaultColor)
        assertTrue(view.background != null)

        // A Custom request with a binder shows the app's own layout with the ad's texts.
        val binder = NativeAdViewBinder(R.layout.weldero_direct_native_small, R.id.ad_headline, R.id.ad_body,
            R.id.ad_icon, R.id.ad_call_to_action, R.id.ad_video)
        show("unit-native", NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Custom).setNativeAdViewBinder(binder))
        // The custom view is read as the container's last child, where this show added it.
        val custom = container.getChildAt(container.childCount - 1) as CustomNativeAdView
        // The headline view, found by the id handed to the binder, carries the ad's title text.
        assertTrue(custom.findViewById<TextView>(R.id.ad_headline)!!.text.startsWith("Native ad"))
    }

    @Test
    fun nativeShowErrorsAndLoadingPlaceholders() {
        val events = Events()
        // This request has no view set, so showing through the controller ends with
        // NO_VIEW_TO_ATTACH.
        WeldeRoAdManager.getAdController().show("unit-native", request(events, NativeAdRequest.Builder(activity)))
        assertTrue(idleUntil { "NO_VIEW_TO_ATTACH" in events.all })

        // Not loaded: SHOW_ERROR and the container is emptied; loading shows the size's shimmer.
        val adapter = AppodealNativeAd("native-placement", -1, -1, -1, 5000)
        // A placeholder child, so the test can see that the failed show empties the container.
        container.addView(TextView(activity))
        adapter.showAd(request(events, NativeAdRequest.Builder(activity).setView(container)))
        assertEquals("SHOW_ERROR", events.all.last())
        assertEquals(0, container.childCount)
        // A load with a view places the Medium size's shimmer, tagged weldero_shimmer, at child 0
        // of the emptied container.
        adapter.loadAd(request(events, NativeAdRequest.Builder(activity).setSizeType(NativeAdRequest.Type.Medium).setView(container)), false)
        assertEquals("weldero_shimmer", container.getChildAt(0).tag)
        val loading = TextView(activity)
        // A Custom size with a binder carrying its own loading view makes the load show that exact
        // view instead of a shimmer.
        val binder = NativeAdViewBinder(0, 0, 0, 0, 0, 0, loading)
        AppodealNativeAd("other", -1, -1, -1, 5000).loadAd(request(events, NativeAdRequest.Builder(activity)
            .setSizeType(NativeAdRequest.Type.Custom).setNativeAdViewBinder(binder).setView(container)), false)
        assertEquals(loading, container.getChildAt(0))
    }
}
