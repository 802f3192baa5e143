package util

import android.view.View

object ViewportWatcher {
    /**
     * After timeoutMillis, runs the check's listener if the view is on screen; otherwise looks again
     * every delayMillis (or timeoutMillis when that is not positive) until it is.
     */
    fun watch(view: View, check: ViewCheck, timeoutMillis: Long) {
        // Repeats until the view is shown; later looks use delayMillis, and a zero or negative
        // delayMillis keeps repeating timeoutMillis.
        view.postDelayed({
            if (view.isShown) {
                check.listener.run()
            } else {
                watch(view, check, if (check.delayMillis > 0) check.delayMillis else timeoutMillis)
            }
        }, timeoutMillis)
    }
}
