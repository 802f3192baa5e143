package io.weldero.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.weldero.mobile.ads.base.AdRequest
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
    private val steps = ArrayDeque<() -> Unit>()
    lateinit var container: FrameLayout
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        setContentView(container)

        steps += { init() }
        steps += { init() }
        steps += { show("unit-interstitial") }
        steps += { show("unit-rewarded") }
        // No config: the request and the one queued behind it both answer NO_AD.
        steps += { load("unit-none", last = false); load("unit-none") }
        // Capped at one impression per hour: the second show is rejected.
        steps += { show("unit-capped") }
        steps += { show("unit-capped") }
        steps += { done = true }
        next()
    }

    fun next() {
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

    private fun show(unit: String, builder: AdRequest.Builder = AdRequest.Builder(this)) {
        WeldeRoAdManager.getAdController().show(unit, builder.setAdLoaderListener(listener(unit, false))
            .setAdShowedListener(listener(unit, true)).setView(container).build())
    }

    private fun load(unit: String, last: Boolean = true) {
        WeldeRoAdManager.getAdController().load(unit, AdRequest.Builder(this)
            .setAdLoaderListener(listener(unit, last)).build())
    }

    // Prints each callback; the step ends on the last one it waits for.
    private fun listener(unit: String, last: Boolean) = object : AdLoaderListener, AdShowedListener {
        override fun onLoaded() = print(unit, "onLoaded", last = false)
        override fun onAdShowed() = print(unit, "onAdShowed", last = false)
        override fun onAdHide(rewarded: Boolean?) = print(unit, "onAdHide rewarded=$rewarded", last)
        override fun onError(code: ErrorCode) = print(unit, "onError $code", last)
    }

    private fun print(unit: String, event: String, last: Boolean = true) {
        println("example: $unit $event")
        if (last) next()
    }
}
