/*
 * POSTs one JSON payload to the metrics path under WeldeRoAd.host, on whatever thread runs this
 * task. It passes the status code, or any thrown exception, to MetricsCallback together with the
 * payload. MetricsCallback only logs them.
 */
package app.ads.metrics

import ads.util.Logger
import io.weldero.mobile.ads.pub.WeldeRoAd
import java.net.HttpURLConnection
import java.net.URL

/** Posts one metrics payload to the platform and tells the callback how it went. */
class MetricsPostTask(private val payload: String, private val callback: MetricsCallback) : Runnable {
    override fun run() {
        try {
            val conn = URL("${WeldeRoAd.host}/metrics/").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, matching the declared charset.
                conn.outputStream.use { it.write(payload.toByteArray()) }
                // Reading responseCode completes the exchange, and an error status still arrives
                // here rather than at onError.
                callback.onResult(conn.responseCode, payload)
            } finally {
                // disconnect runs even when writing or reading throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            callback.onError(e, payload)
        }
    }
}

class MetricsCallback {
    fun onResult(code: Int, payload: String) {
        Logger.log("metric $code : $payload")
    }

    fun onError(error: Exception, payload: String) {
        Logger.log("metric failed $error : $payload")
    }
}
