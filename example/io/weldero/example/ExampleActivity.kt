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

    private fun print(unit: String, event: String, last: Boolean = true) {
        println("example: $unit $event")
        if (last) next()
    }
}
