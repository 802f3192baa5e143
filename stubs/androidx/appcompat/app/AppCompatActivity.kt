// Stand-in for androidx.appcompat (AAR only): an Activity that is a LifecycleOwner.
package androidx.appcompat.app

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class AppCompatActivity : Activity(), LifecycleOwner {
    private val activityLifecycle = ActivityLifecycle(this)

    override val lifecycle: Lifecycle
        get() = activityLifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityLifecycle.moveTo(Lifecycle.State.CREATED)
    }

    override fun onStart() {
        super.onStart()
        activityLifecycle.moveTo(Lifecycle.State.STARTED)
    }

    override fun onResume() {
        super.onResume()
        activityLifecycle.moveTo(Lifecycle.State.RESUMED)
    }

    override fun onPause() {
        super.onPause()
        activityLifecycle.moveTo(Lifecycle.State.STARTED)
    }

    override fun onStop() {
        super.onStop()
        activityLifecycle.moveTo(Lifecycle.State.CREATED)
    }

    override fun onDestroy() {
        super.onDestroy()
        activityLifecycle.moveTo(Lifecycle.State.DESTROYED)
    }

    private class ActivityLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
        private val observers = LinkedHashMap<LifecycleObserver, State>()

        override var currentState: State = State.INITIALIZED
            private set

        override fun addObserver(observer: LifecycleObserver) {
            if (observer in observers) return
            observers[observer] = if (currentState == State.DESTROYED) State.DESTROYED else State.INITIALIZED
            sync(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        fun moveTo(state: State) {
            currentState = state
            observers.keys.toList().forEach { sync(it) }
        }

        // Steps the observer's state towards currentState one event at a time.
        private fun sync(observer: LifecycleObserver) {
            while (true) {
                val state = observers[observer] ?: return
                val event = when {
                    state < currentState -> Event.upFrom(state)
                    state > currentState -> Event.downFrom(state)
                    else -> null
                } ?: return
                observers[observer] = event.targetState
                (observer as? LifecycleEventObserver)?.onStateChanged(owner, event)
            }
        }
    }
}
