/*
 * Shared helpers for the Robolectric tests. startPlatform resets every SDK singleton the tests
 * rely on and starts the local platform server; initSdk then runs init until it reports done and
 * has an Appodeal key; request, showIn and idleUntil drive the SDK through its public classes
 * while pumping the main looper. Events records each callback by name in one list, so tests assert
 * on their order. startPlatform goes first, since run after initSdk its reset would clear the
 * initialized state and the Appodeal key that init set.
 */
package io.weldero.mobile.ads

import android.os.Looper
import android.view.ViewGroup
import ads.util.ActiveRequestRegistry
import ads.util.FrequencyCap
import ads.util.FrequencyStore
import ads.util.Logger
import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.interfaces.AdLoaderListener
import io.weldero.mobile.ads.interfaces.AdShowedListener
import io.weldero.mobile.ads.interfaces.InitAdListener
import io.weldero.mobile.ads.model.ErrorCode
import io.weldero.mobile.ads.pub.WeldeRoAd
import io.weldero.mobile.ads.pub.WeldeRoAdManager
import io.weldero.platform.PlatformServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in platform on the address the app's manifest names, and the SDK's state reset. */
fun startPlatform(): PlatformServer {
    // Clears the init flags, counters, listener, key and per-unit requests so no test inherits
    // another's state.
    with(WeldeRoAd.INSTANCE) {
        initialized = false
        adsReady = false
        successCount = 0
        failureCount = 0
        initListener = null
        appodealKey = ""
        requestsByUnit.clear()
    }
    WeldeRoAd.listeners.clear()
    ActiveRequestRegistry.units.clear()
    ActiveRequestRegistry.active.clear()
    FrequencyCap.cappedStates.clear()
    FrequencyStore.frequencies.clear()
    Logger.testMode = false
    // Port 18080 is fixed, so a running server must be stopped before the next start; the data
    // file path is relative to the working directory.
    return PlatformServer(18080, File("stubs/io/weldero/platform/platform-data.json")).start()
}

/** Runs the main looper, letting the SDK's threads work, until the condition holds. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    // The condition is checked before each step, so one already true returns at once; each step
    // advances shadow time by 50 ms and sleeps 5 ms of real time so SDK threads can post back, and
    // timing out returns false rather than throwing.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
    return true
}

/** Every callback an app gets, in order. */
class Events : InitAdListener, AdLoaderListener, AdShowedListener {
    /**
     * A copy-on-write list, so callbacks can be added from SDK threads while the test thread reads
     * it.
     */
    val all = CopyOnWriteArrayList<String>()
    var rewarded: Boolean? = null
    override fun onDone() { all += "done" }
    override fun onLoaded() { all += "loaded" }
    override fun onAdShowed() { all += "showed" }
    override fun onAdHide(rewarded: Boolean?) { all += "hide"; this.rewarded = rewarded }
    /**
     * Errors are recorded by their ErrorCode name, such as LOADED_ERROR.
     */
    override fun onError(code: ErrorCode) { all += code.name }
}

fun initSdk(events: Events = Events()): Events {
    WeldeRoAdManager.getInstance().setInitAdListener(events).init(RuntimeEnvironment.getApplication())
    // Needs both the done callback and a non-empty Appodeal key; after 10 s check throws with the
    // events so far.
    check(idleUntil { "done" in events.all && WeldeRoAd.INSTANCE.appodealKey.isNotEmpty() }) { "init: ${events.all}" }
    return events
}

/**
 * One Events serves as both listeners, so load and show callbacks land in one list; the default
 * builder uses the application context.
 */
fun request(events: Events, builder: AdRequest.Builder = AdRequest.Builder(RuntimeEnvironment.getApplication())): AdRequest =
    builder.setAdLoaderListener(events).setAdShowedListener(events).build()

/** Shows the unit through the controller into the container, as an app does, until it shows or errs. */
fun showIn(container: ViewGroup, unit: String, builder: AdRequest.Builder, events: Events = Events()): Events {
    WeldeRoAdManager.getAdController().show(unit, request(events, builder.setView(container)))
    // Only error names contain an underscore, so this tells an error from "showed" and stops on
    // whichever comes first.
    check(idleUntil { "showed" in events.all || events.all.any { it.contains("_") } }) { "show $unit: ${events.all}" }
    return events
}
