package ads.util

import android.os.Handler
import android.os.Looper

/**
 * Bounds one partner load: on the main looper it runs onTick right away and again every TICK_MS,
 * and onFinish once ms have passed, until cancelled.
 */
class AdLoadTimer(private val ms: Long, private val onTick: Runnable, private val onFinish: Runnable) {
    var finished = false
        private set
    private var cancelled = false
    /**
     * Callbacks always run on the main looper, whichever thread starts the timer.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            onTick.run()
            // The tick reposts itself only while the timer is neither cancelled nor finished.
            if (!cancelled && !finished) handler.postDelayed(this, TICK_MS)
        }
    }

    private val finish = Runnable {
        // Set before onFinish runs, so onFinish already sees finished as true.
        finished = true
        handler.removeCallbacks(tick)
        onFinish.run()
    }

    fun start() {
        // The first tick is immediate. ms = 1000 gives about ten ticks, 100 ms apart, before
        // onFinish.
        handler.post(tick)
        handler.postDelayed(finish, ms)
    }

    fun cancel() {
        // cancelled is never reset, so a start() after cancel runs a single tick, with no repeats.
        cancelled = true
        handler.removeCallbacks(tick)
        handler.removeCallbacks(finish)
    }

    companion object {
        const val TICK_MS = 100L
    }
}
