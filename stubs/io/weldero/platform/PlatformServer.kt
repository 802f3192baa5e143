// Stand-in for the ad platform's server: answers the SDK's init, config, metrics and image requests locally.
package io.weldero.platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * A local HTTP server that plays the ad platform for the SDK. It binds to 127.0.0.1 only, so the
 * SDK's base address is `http://127.0.0.1:<port>`.
 *
 * The data file (see platform-data.json next to this file) is read once in [start] and has the
 * shape `{"partners":[{partnerId, appKeyId}], "units":[{adUnitId, adFormat, frequency?,
 * adUnitConfig?, configs:[config, ...]}]}`. Every response is built from it per request.
 *
 * Endpoints:
 * - `GET /v2/init-apps/?appId=<key>`: partners and ad units.
 * - `GET /ad-unit-configs/?adUnitId=<id>&...&rejectConfigId=<configId>...`: the unit's first
 *   config whose configId is not rejected, or `{"data":{}}` when none is left.
 * - `POST /metrics/`: the JSON body is kept in [metrics].
 * - `GET /images/<name>.png`: a small solid-colour PNG whose colour depends on the name.
 */
class PlatformServer(val port: Int, private val dataFile: File) {

    /** Path and raw query of each request, in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Body of each metrics POST, in arrival order. */
    val metrics: MutableList<JSONObject> = CopyOnWriteArrayList()

    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null
    @Volatile private var partners: JSONArray = JSONArray()
    @Volatile private var units: JSONArray = JSONArray()

    fun start(): PlatformServer {
        check(server == null) { "PlatformServer already started" }
        val data = JSONObject(dataFile.readText(StandardCharsets.UTF_8))
        partners = data.optJSONArray("partners") ?: JSONArray()
        units = data.optJSONArray("units") ?: JSONArray()

        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { r ->
            Thread(r, "platform-server-$port").apply { isDaemon = true }
        }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    // ---- dispatch ----

    private fun handle(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val rawPath = uri.rawPath ?: "/"
            val rawQuery = uri.rawQuery
            val pathAndQuery = if (rawQuery != null) "$rawPath?$rawQuery" else rawPath
            requests.add(pathAndQuery)
            println("platform: ${exchange.requestMethod} $pathAndQuery")

            val path = decode(rawPath)
            val query = parseQuery(rawQuery)
            when {
                path == "/v2/init-apps/" -> sendJson(exchange, 200, initResponse())
                path == "/ad-unit-configs/" -> sendJson(exchange, 200, configResponse(query))
                path == "/metrics/" -> handleMetrics(exchange)
                path.startsWith("/images/") -> handleImage(exchange, path.removePrefix("/images/"))
                else -> notFound(exchange)
            }
        } catch (e: Exception) {
            System.err.println("platform: error answering ${exchange.requestURI}: $e")
            try {
                sendJson(exchange, 500, JSONObject().put("status", "error").put("message", e.toString()))
            } catch (_: Exception) {
            }
        } finally {
            exchange.close()
        }
    }

    // ---- init ----

    private fun initResponse(): JSONObject {
        val partnerList = JSONArray()
        for (i in 0 until partners.length()) {
            val p = partners.optJSONObject(i) ?: continue
            partnerList.put(
                JSONObject()
                    .put("partnerId", p.optString("partnerId"))
                    .put("appKeyId", p.optString("appKeyId")),
            )
        }
        val adUnits = JSONArray()
        for (i in 0 until units.length()) {
            val u = units.optJSONObject(i) ?: continue
            adUnits.put(
                JSONObject()
                    .put("adUnitId", u.optString("adUnitId"))
                    .put("adFormat", u.optString("adFormat")),
            )
        }
        return JSONObject().put("data", JSONObject().put("partners", partnerList).put("adUnits", adUnits))
    }

    // ---- config ----

    private fun configResponse(query: Map<String, List<String>>): JSONObject {
        val unitId = query["adUnitId"]?.firstOrNull()
        val unit = unitId?.let { findUnit(it) }
        val rejected = query["rejectConfigId"].orEmpty()
        val data = JSONObject()
        if (unit != null) {
            val configs = unit.optJSONArray("configs") ?: JSONArray()
            var chosen: JSONObject? = null
            for (i in 0 until configs.length()) {
                val c = configs.optJSONObject(i) ?: continue
                if (c.optString("configId") !in rejected) {
                    chosen = c
                    break
                }
            }
            if (chosen != null) {
                data.put("config", chosen)
                unit.optJSONArray("frequency")?.let { data.put("frequency", it) }
                unit.optJSONObject("adUnitConfig")?.let { data.put("adUnitConfig", it) }
            }
        }
        return JSONObject().put("data", data)
    }

    private fun findUnit(id: String): JSONObject? {
        for (i in 0 until units.length()) {
            val u = units.optJSONObject(i) ?: continue
            if (u.optString("adUnitId") == id) return u
        }
        return null
    }

    // ---- metrics ----

    private fun handleMetrics(exchange: HttpExchange) {
        val body = exchange.requestBody.use { it.readBytes() }.toString(StandardCharsets.UTF_8)
        val metric = JSONObject(body)
        metrics.add(metric)
        println("platform:   metric ${metric.optString("metric")} of ${metric.optString("adUnitId")} ${metric.optString("configId")}")
        sendJson(exchange, 200, JSONObject().put("status", "ok"))
    }

    // ---- images ----

    private val imageName = Regex("[A-Za-z0-9_-]+\\.png")

    private fun handleImage(exchange: HttpExchange, name: String) {
        if (!imageName.matches(name)) {
            notFound(exchange)
            return
        }
        val bytes = solidPng(name.removeSuffix(".png"))
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun solidPng(name: String, size: Int = 64): ByteArray {
        // FNV-1a over the name spreads similar names to clearly different colours.
        var h = 0x811c9dc5.toInt()
        for (b in name.toByteArray(StandardCharsets.UTF_8)) h = (h xor (b.toInt() and 0xff)) * 0x01000193
        val rgb = h and 0xffffff
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) for (x in 0 until size) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        check(ImageIO.write(image, "png", out)) { "no PNG writer" }
        return out.toByteArray()
    }

    // ---- helpers ----

    private fun parseQuery(rawQuery: String?): Map<String, List<String>> {
        val result = LinkedHashMap<String, MutableList<String>>()
        if (rawQuery.isNullOrEmpty()) return result
        for (part in rawQuery.split('&')) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            val key = decode(if (eq >= 0) part.substring(0, eq) else part)
            val value = if (eq >= 0) decode(part.substring(eq + 1)) else ""
            result.getOrPut(key) { ArrayList() }.add(value)
        }
        return result
    }

    private fun decode(s: String): String =
        try {
            URLDecoder.decode(s, StandardCharsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            s
        }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun notFound(exchange: HttpExchange) =
        sendJson(exchange, 404, JSONObject().put("status", "not found"))
}
