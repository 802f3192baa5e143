// Stand-in for androidx.localbroadcastmanager (AAR only): in-process broadcasts delivered on the main looper.
package androidx.localbroadcastmanager.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

class LocalBroadcastManager private constructor(private val appContext: Context) {
    private val registrations = mutableListOf<Pair<BroadcastReceiver, IntentFilter>>()

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        synchronized(registrations) { registrations.add(receiver to filter) }
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        synchronized(registrations) { registrations.removeAll { it.first === receiver } }
    }

    fun sendBroadcast(intent: Intent): Boolean {
        val receivers = synchronized(registrations) {
            // Only the action is compared, unlike the real class, which matches the whole filter
            // with IntentFilter.match, including type, scheme, data and categories.
            registrations.filter { (_, filter) -> filter.hasAction(intent.action) }.map { it.first }.distinct()
        }
        if (receivers.isEmpty()) return false
        Handler(Looper.getMainLooper()).post {
            receivers.forEach { it.onReceive(appContext, intent) }
        }
        return true
    }

    companion object {
        private var instance: LocalBroadcastManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalBroadcastManager {
            val app = context.applicationContext ?: context
            instance?.let { if (it.appContext === app) return it }
            return LocalBroadcastManager(app).also { instance = it }
        }
    }
}
