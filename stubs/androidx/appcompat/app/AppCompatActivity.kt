// Stand-in for androidx.appcompat (AAR only): an Activity that is a LifecycleOwner.
package androidx.appcompat.app

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class AppCompatActivity : Activity(), LifecycleOwner {
    private val activityLifecycle = ActivityLifecycle()

    override val lifecycle: Lifecycle
        get() = activityLifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityLifecycle.currentState = Lifecycle.State.CREATED
    }

    override fun onStart() {
        super.onStart()
        activityLifecycle.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        activityLifecycle.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        super.onPause()
        activityLifecycle.currentState = Lifecycle.State.STARTED
    }

    override fun onStop() {
        super.onStop()
        activityLifecycle.currentState = Lifecycle.State.CREATED
    }

    override fun onDestroy() {
        super.onDestroy()
        activityLifecycle.currentState = Lifecycle.State.DESTROYED
    }

    // Its state follows the activity; observers are not told.
    private class ActivityLifecycle : Lifecycle() {
        override var currentState: State = State.INITIALIZED

        /**
         * LifecycleRegistry brings a new observer up to the current state at once; here an added
         * observer receives no events.
         */
        override fun addObserver(observer: LifecycleObserver) {}

        override fun removeObserver(observer: LifecycleObserver) {}
    }
}
