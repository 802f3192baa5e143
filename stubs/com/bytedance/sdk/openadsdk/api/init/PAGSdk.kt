// Stand-in for the Pangle SDK: init succeeds for a non-blank app id and fails otherwise.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper

object PAGSdk {
    private const val ERROR_INVALID_APP_ID = 4000

    @Volatile
    private var initSuccess = false

    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String)
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initSuccess

    @JvmStatic
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback?) {
        // Nothing but a blank app id makes init fail here, unlike the real SDK.
        val ok = config.appId.isNotBlank()
        Handler(Looper.getMainLooper()).post {
            if (ok) {
                initSuccess = true
                callback?.success()
            } else {
                callback?.fail(ERROR_INVALID_APP_ID, "appId is blank")
            }
        }
    }
}
