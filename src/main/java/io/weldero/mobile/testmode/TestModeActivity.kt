/*
 * Shows the TEST_MODE_LOG extra as text and listens on the local broadcast manager for
 * ACTION_CLOSE_TEST_MODE, finishing itself when that broadcast arrives. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package io.weldero.mobile.testmode

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.weldero.mobile.ads.R

/** Shows an ad unit's debug text in test mode; closes when that ad closes. */
class TestModeActivity : Activity() {
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.weldero_test_mode)
        // A missing extra gives null, which leaves the text empty.
        findViewById<TextView>(R.id.tv_log).text = intent.getStringExtra("TEST_MODE_LOG")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(closeReceiver, IntentFilter("ACTION_CLOSE_TEST_MODE"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
        super.onDestroy()
    }
}
