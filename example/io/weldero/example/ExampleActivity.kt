package io.weldero.example

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import ads.util.ActiveRequestRegistry
import ads.util.Logger
import io.weldero.mobile.ads.R
import io.weldero.mobile.ads.base.NativeAdViewBinder
import androidx.appcompat.app.AppCompatActivity
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.base.BannerAdRequest
import io.weldero.mobile.ads.base.NativeAdRequest
import io.weldero.mobile.ads.interfaces.AdLoaderListener
import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.interfaces.InitAdListener
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAdManager

/**
 * An app's screen using the SDK: it initialises it (twice, as an app may), then goes through the
 * steps below one after another, printing every callback.
 */
class ExampleActivity : AppCompatActivity() {
    /**
     * Steps run strictly one at a time. Each step must end by calling next(), usually from a
     * listener callback, or the run stops there and the host times out.
     */
    private val steps = ArrayDeque<() -> Unit>()
    lateinit var container: FrameLayout
    /**
     * Set by the last step; the host polls it to stop driving the looper.
     */
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        setContentView(container)

        // Each init step ends on onDone or onError, since print defaults to last = true.
        steps += { init() }
        steps += { init() }
        steps += { show("unit-interstitial") }
        steps += { show("unit-rewarded") }
        // No config: the request and the one queued behind it both answer NO_AD.
        steps += { load("unit-none", last = false); load("unit-none") }
        // Capped at one impression per hour: the second show is rejected.
        steps += { show("unit-capped") }
        steps += { show("unit-capped") }
        // Appodeal's banner and MREC in the container; a full-screen MREC and native, closed by the user.
        steps += { show("unit-banner", BannerAdRequest.Builder(this).setTag(BannerAdRequest.AdTag.Small), inView = true) }
        steps += { show("unit-banner", BannerAdRequest.Builder(this).setTag(BannerAdRequest.AdTag.Big), inView = true) }
        steps += { show("unit-mrec-full") }
        steps += { show("unit-native-full") }
        // Natives in the container: each size, and the app's own layout through a binder.
        for (size in NativeAdRequest.Type.values()) {
            // The loop variable is fresh on each pass, so each lambda keeps its own size. binder
            // is a getter, so each step gets a new binder.
            steps += { show("unit-native", NativeAdRequest.Builder(this).setSizeType(size).setNativeAdViewBinder(binder), inView = true) }
        }
        // The platform's own natives: direct content, OpenRTB, a malformed OpenRTB config followed by a
        // good one, and a unit whose every config fails.
        steps += { show("unit-direct-native", NativeAdRequest.Builder(this).setSizeType(NativeAdRequest.Type.Medium), inView = true) }
        steps += { show("unit-direct-banner", BannerAdRequest.Builder(this).setTag(BannerAdRequest.AdTag.Small), inView = true) }
        steps += { show("unit-ortb", NativeAdRequest.Builder(this).setSizeType(NativeAdRequest.Type.Big), inView = true) }
        steps += { show("unit-ortb-fallback", NativeAdRequest.Builder(this), inView = true) }
        steps += { show("unit-all-fail", NativeAdRequest.Builder(this), inView = true) }
        // An Outbrain recommendation and an AppLovin MAX native, shown in the container.
        steps += { show("unit-outbrain", BannerAdRequest.Builder(this).setTag(BannerAdRequest.AdTag.Medium), inView = true) }
        steps += { show("unit-applovin", NativeAdRequest.Builder(this), inView = true) }
        // Test mode: the debug screen of a loaded unit, which closes when that unit's ad closes.
        steps += { Logger.testMode = true; openTestScreen("unit-interstitial") }
        steps += { show("unit-interstitial") }
        // The app goes to the background after a rewarded ad was up.
        steps += { Logger.testMode = false; show("unit-rewarded") }
        steps += { sendToBackground() }
        steps += { done = true }
        // Starts the first step; later steps are started only by callbacks.
        next()
    }

    // What Robolectric does not do by itself, the host (ExampleAppRun) does: it starts the test
    // screen, then goes on with next(), and sends the app to the background.
    var sendToBackground: () -> Unit = { next() }

    private fun openTestScreen(unit: String) {
        WeldeRoAdManager.getAdController().load(unit, AdRequest.Builder(this).setAdLoaderListener(object : AdLoaderListener {
            override fun onLoaded() {
                print(unit, "onLoaded, opening the test screen", last = false)
                // This relies on TaskListener adding the loaded adapter to active before it calls
                // onLoaded. first throws if no adapter of this unit is registered.
                ActiveRequestRegistry.active.first { it.getAdUnitName() == unit }.openTestMode(this@ExampleActivity)
            }
            override fun onError(code: ErrorCode) = print(unit, "onError $code")
        }).build())
    }

    fun next() {
        // Does nothing once the queue is empty.
        steps.removeFirstOrNull()?.invoke()
    }

    private fun init() {
        WeldeRoAdManager.getInstance()
            .setIsAgeRestrictedUse(false)
            .setDoNotSell(true)
            .setHasUserConsent(true)
            .setIsMultiProcess(false)
            .setInitAdListener(object : InitAdListener {
                override fun onDone() = print("init", "onDone")
                override fun onError(code: ErrorCode) = print("init", "onError $code")
            })
            .init(this)
    }

    // The app's own native layout, named to the SDK by a binder.
    private val binder get() = NativeAdViewBinder(R.layout.weldero_direct_native_small, R.id.ad_headline,
        R.id.ad_body, R.id.ad_icon, R.id.ad_call_to_action, R.id.ad_video)

    // A view ad's step ends when it shows; a full-screen one's when it is closed.
    private fun show(unit: String, builder: AdRequest.Builder = AdRequest.Builder(this), inView: Boolean = false) {
        // Loader callbacks only print (last = false). Only the showed listener ends a show step.
        WeldeRoAdManager.getAdController().show(unit, builder.setAdLoaderListener(listener(unit, false))
            .setAdShowedListener(listener(unit, true, inView)).setView(container).build())
    }

    // The user taps Close on a full-screen ad drawn over the activity.
    private fun close() {
        val content = findViewById<ViewGroup>(android.R.id.content)
        // The last child of the content view is taken as the ad's overlay. If it is not a
        // ViewGroup, or it holds no Button, the step waits for the ad to close some other way.
        val overlay = content.getChildAt(content.childCount - 1) as? ViewGroup ?: return
        (0 until overlay.childCount).map { overlay.getChildAt(it) }.filterIsInstance<Button>().firstOrNull()?.let {
            println("example: the user closes the ad")
            // Posted so that the click runs after onAdShowed has returned, not inside it.
            it.post { it.performClick() }
        }
    }

    /**
     * last = false lets one step issue several loads, with only the final answer moving on.
     */
    private fun load(unit: String, last: Boolean = true) {
        WeldeRoAdManager.getAdController().load(unit, AdRequest.Builder(this)
            .setAdLoaderListener(listener(unit, last)).build())
    }

    // Prints each callback; the step ends on the last one it waits for.
    private fun listener(unit: String, last: Boolean, inView: Boolean = false) = object : AdLoaderListener, AdShowedListener {
        override fun onLoaded() = print(unit, "onLoaded", last = false)
        override fun onAdShowed() {
            // A view ad ends its step here and names the container's newest child. A full-screen
            // ad is closed, and its step ends on onAdHide.
            print(unit, "onAdShowed" + if (inView) " in ${container.getChildAt(container.childCount - 1)?.javaClass?.simpleName}" else "", last = inView)
            if (!inView) close()
        }
        override fun onAdHide(rewarded: Boolean?) = print(unit, "onAdHide rewarded=$rewarded", last)
        override fun onError(code: ErrorCode) = print(unit, "onError $code", last)
    }

    private fun print(unit: String, event: String, last: Boolean = true) {
        println("example: $unit $event")
        if (last) next()
    }
}
