// Stand-in for the analytics SDK's API server and CDN: a small HTTP server on this machine's
// loopback address. It keeps what the SDK posts (events, identities, state, usages, metrics,
// errors) and answers with what the SDK reads back; the configuration, query script, lookalikes,
// third-party data, geo and page classification come from a data file (api-data.json beside it).
package apiserver

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class ApiServer(port: Int = 0, dataFile: File = File("stubs/apiserver/api-data.json")) : Closeable {
    /** One request as the server received it. */
    data class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: Any?)

    private val json = Moshi.Builder().build().adapter<Any>(Any::class.java)
    private val mapAdapter = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val data: Map<String, Any?> = mapAdapter.fromJson(dataFile.readText())!!
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val ids = AtomicLong()
    private val failures = ConcurrentHashMap<String, MutableList<Int>>()

    /** Every request, in order; the stored posts are read from here. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    /** The user id each alias (tag to identity) belongs to. */
    val identities: MutableMap<Pair<String, String>, String> = ConcurrentHashMap()

    /** Each user's state posts (the data sent), in order: a post's offset is its count. */
    val states: MutableMap<String, MutableList<String>> = ConcurrentHashMap()

    private val address get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** The base URL of the API endpoints. */
    val baseUrl get() = "$address/api/"

    /** The base URL of the CDN files. */
    val cdnBaseUrl get() = "$address/cdn/"

    init {
        server.executor = Executors.newFixedThreadPool(2)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, json.toJson(mapOf("code" to "400", "message" to e.toString())))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** The next [times] requests to [path] fail with HTTP [code]. */
    fun fail(path: String, code: Int, times: Int = 1) {
        failures.getOrPut(path) { CopyOnWriteArrayList() }.addAll(List(times) { code })
    }

    /** The stored bodies that were posted to [path]. */
    fun posted(path: String): List<Any?> = requests.filter { it.method == "POST" && it.path == path }.map { it.body }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) null else json.fromJson(text)
        val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
        requests.add(Request(exchange.requestMethod, path, query, headers, body))
        failures[path]?.let { codes -> codes.removeFirstOrNull()?.let { return reply(exchange, it, """{"code":"$it","message":"failure"}""") } }
        val segments = path.trim('/').split("/")
        val answer: Any? = when {
            segments.first() == "cdn" && path.endsWith("/config.json") -> data["config"]
            segments.first() == "cdn" && path.endsWith("/script.js") -> return reply(exchange, 200, json.toJson(whole(data["script"])))
            path == "/api/events" -> (body as List<*>).map { event ->
                mapOf("code" to 200, "result" to mapOf("viewId" to "view-${ids.incrementAndGet()}", "eventTime" to (event as Map<*, *>)["eventTime"]))
            }
            path == "/api/geo" -> data["geo"]
            path == "/api/watson" -> (data["watson"] as Map<*, *>).let { it[query["url"]] ?: it["default"] }
            path == "/api/identify" -> mapOf("id" to identify(body as Map<*, *>))
            path == "/api/state" || path == "/api/state/legacy" -> (body as Map<*, *>).let { state ->
                val posts = states.getOrPut(state["uid"] as String) { CopyOnWriteArrayList() }
                posts.add(state["data"] as String)
                mapOf("offset" to posts.size, "state" to posts.last())
            }
            path.startsWith("/api/lookalikes/") -> data["lookalikes"]
            path == "/api/tpd" -> if ((body as Map<*, *>).isEmpty()) emptyMap<String, Any>() else data["thirdPartyData"]
            path == "/api/tpd/usage" || path == "/api/metrics" || path == "/api/errors" -> return reply(exchange, 204, null)
            path == "/api/classification/segments" -> data["classification"]
            else -> return reply(exchange, 404, """{"code":"404","message":"no such endpoint"}""")
        }
        reply(exchange, 200, json.toJson(answer))
    }

    // Numbers read back as doubles; the script's whole numbers (its indices) are served as such.
    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value % 1 == 0.0) value.toLong() else value
        is Map<*, *> -> value.mapValues { whole(it.value) }
        is List<*> -> value.map(::whole)
        else -> value
    }

    // An alias already known keeps the user it belongs to; the request's aliases then all join it.
    private fun identify(body: Map<*, *>): String {
        val aliases = (body["aliases"] as List<*>).map { it as Map<*, *> }.map { it["tag"] as String to it["identity"] as String }
        val userId = aliases.firstNotNullOfOrNull { identities[it] } ?: body["userId"] as String
        aliases.forEach { identities[it] = userId }
        return userId
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String?) {
        val bytes = text?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (code == 204) -1 else bytes.size.toLong())
        if (code != 204) exchange.responseBody.write(bytes)
    }
}
