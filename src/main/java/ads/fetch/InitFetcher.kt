/*
 * Fetches SDK initialization data over HTTP on a cached thread pool, pulls per-partner app keys
 * and the list of ad units out of the reply, and passes the keys to the SdkInitializer. submit
 * queues handleInit, which calls fetchBody and then parseInit. parseInit also adds each unseen ad
 * unit mapping to the shared ActiveRequestRegistry. Only a network IOException is handled: it
 * raises the initializer's failure count and rechecks readiness.
 */
package ads.fetch

import model.AdTagMapping
import model.AdType
import model.InitResult
import ads.listener.SdkInitializer
import ads.util.ActiveRequestRegistry
import ads.util.AdUtils
import ads.util.Logger
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class InitFetcher(val listener: SdkInitializer) {

    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newCachedThreadPool()
        /**
         * Only IOException is caught here; a JSONException from parsing is thrown on to the
         * executor.
         */
        fun handleInit(request: String, fetcher: InitFetcher) {
            try {
                Logger.log("Request url Init: $request")
                val response = fetchBody(request)
                Logger.log("Result :$response")
                fetcher.listener.initialize(parseInit(JSONObject(response)))
            } catch (e: IOException) {
                // failureCount rises by 4 in one step before checkInitReady re-evaluates with the
                // ad's initListener.
                fetcher.listener.ad.failureCount += 4
                fetcher.listener.ad.checkInitReady(fetcher.listener.ad.initListener)
            }
        }
        /**
         * Reads the body the same way as ConfigFetcher.fetchBody: lines are joined without
         * separators, and HTTP error statuses surface as IOException, which handleInit catches.
         */
        fun fetchBody(urlStr: String): String {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            return try {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) sb.append(line)
                sb.toString()
            } finally {
                conn.disconnect()
            }
        }
        /**
         * Every field is read with get*, so any missing key throws JSONException and nothing is
         * returned. Keys for partners that don't appear stay as their initial values, and if a
         * partner type repeats, the later entry wins.
         */
        fun parseInit(json: JSONObject): InitResult {
            var location: String = ""
            var unityGameId: String = ""
            var pangleAppId: String = ""
            var appodealKey: String = ""
            val data = json.getJSONObject("data")

            val partners = data.getJSONArray("partners")
            for (i in 0 until partners.length()) {
                val partnerId =partners.getJSONObject(i).getString("partnerId")
                val appId = partners.getJSONObject(i).getString("appKeyId")
                // Only these partner types carry an app key used at initialization
                when(AdUtils.toAdType(partnerId)) {
                    AdType.Outbrain-> location=appId
                    AdType.Unity-> unityGameId=appId
                    AdType.Pangle-> pangleAppId=appId
                    AdType.Appodeal-> appodealKey=appId
                    else -> {}
                }
            }

            val adUnits = data.getJSONArray("adUnits")
            for (i in 0 until adUnits.length()) {
                val adUnitId = adUnits.getJSONObject(i).getString("adUnitId")
                val adFormat = adUnits.getJSONObject(i).getString("adFormat")

                val newRequest=AdTagMapping(adUnitId,AdUtils.toAdFormat(adFormat))

                // Duplicates are detected through AdTagMapping's equals. Units registered by
                // earlier init calls are kept, and none are ever removed here.
                if(!ActiveRequestRegistry.units.contains(newRequest)){
                    ActiveRequestRegistry.units.add(newRequest)
                }


            }
            // The arguments are positional: Outbrain location, Unity game id, Pangle app id, then
            // Appodeal key.
            return InitResult(location, unityGameId, pangleAppId, appodealKey)
        }
    }

    /**
     * Returns immediately; the result reaches the listener later on a pool thread.
     */
    fun submit(request: String) {
        executor.submit { handleInit(request, this) }
    }
}
