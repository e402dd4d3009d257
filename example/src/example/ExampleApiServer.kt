package example

import apiserver.ApiServer
import com.welredor.android.Welredor
import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.identity.AliasProvider
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/**
 * What the welredor states print of what the API server stand-in (which the host starts) received.
 * Ids are cut to their first 8 characters, and a line to 300; of the SDK's client data an event
 * shows only its page, and stack traces are left out.
 */
class ExampleApiServer(private val server: ApiServer, private val app: ExampleApp) {
    /**
     * How many requests traffic has already printed; the next call starts after them.
     */
    private var seen = 0

    /** `welredor-events`: the page events that the server got, one a line, with their user, session, view and properties. */
    fun events(): String = server.posted("/api/events").flatMap { it as List<*> }.map { it as Map<*, *> }
        .filter { (it["name"] as String).startsWith("Pageview") }
        .sortedBy { it["eventTime"] as String }
        .joinToString("\n", prefix = "\n") { "  " + event(it) }

    /** `welredor-traffic`: each path's requests since the state last asked, with their bodies (or queries), events as `welredor-events` prints them. */
    fun traffic(): String {
        // A snapshot, so that the count stored in seen is exactly the number of requests dropped
        // and printed.
        val requests = server.requests.toList()
        // Paths are trimmed before grouping, so paths that differ only in an id share one group;
        // groups keep the order of their first request.
        return requests.drop(seen).also { seen = requests.size }.groupBy { "${it.method} ${trim(it.path)}" }.entries.joinToString("") { (path, sent) ->
            "\n  $path x${sent.size}" + sent.flatMap { request ->
                if (request.path == "/api/events") (request.body as List<*>).map { event(it as Map<*, *>) }
                else listOfNotNull(trim(request.body ?: request.query.ifEmpty { null }))
            }.joinToString("") { "\n    " + it.toString().let { line -> if (line.length > 300) line.take(300) + " ..." else line } }
        }
    }

    /** An alias provider of the app's own whose look-up fails: it reports the error to the SDK. */
    private class CrmAliasProvider : AliasProvider("crm") {
        fun lookUp() = reportError(IllegalStateException("CRM id unavailable"))
    }

    /**
     * `welredor-app`: a Welredor that the app makes itself, with the advertising-id alias provider and
     * one of its own, on the workspace of the script's `initWith`, until the server identified its aaid
     * alias and got the error that the app's provider reports; then closed.
     */
    fun app(): String {
        val context = RuntimeEnvironment.getApplication()
        val crm = CrmAliasProvider()
        val welredor = Welredor(context, UUID.fromString(API_KEY), UUID.fromString(WORKSPACE), listOf(AaidAliasProvider(context), crm))
        val identified = { server.posted("/api/identify").map { (it as Map<*, *>)["aliases"] as List<*> }.flatten().map { it as Map<*, *> }.filter { it["tag"] == "aaid" } }
        // Waits at most 15 seconds of real time; after that the state prints whatever the server
        // had by then.
        val end = System.currentTimeMillis() + 15_000
        while ((identified().isEmpty() || server.posted("/api/errors").isEmpty()) && System.currentTimeMillis() < end) {
            // The error is reported again on every round until the server has received one.
            crm.lookUp()
            app.idle(200)
        }
        // Read before close, while the instance is still open.
        val userId = welredor.currentUserId()
        welredor.close()
        return "identified=${identified().map { trim(it) }} userId=${trim(userId)}"
    }

    private fun event(event: Map<*, *>) =
        "${event["name"]} user=${trim(event["userId"])} session=${trim(event["sessionId"])} view=${trim(event["viewId"])} " +
            "page=${((event["properties"] as Map<*, *>)["client"] as Map<*, *>?)?.filterKeys { it in listOf("url", "title", "referrer") }} " +
            "properties=${trim(event["properties"])}"

    /**
     * Ids shrink to their first 8 hex digits, e.g. "0123abcd-0000-0000-0000-000000000000" becomes
     * "0123abcd".
     */
    private fun trim(value: Any?): Any? = when (value) {
        is String -> value.replace(ID, "$1")
        is Map<*, *> -> value.filterKeys { it != "client" && it != "stackTrace" }.mapValues { trim(it.value) }
        is List<*> -> value.map(::trim)
        else -> value
    }

    private companion object {
        /**
         * Only lower-case hex matches; upper-case ids are left whole.
         */
        val ID = Regex("([0-9a-f]{8})-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        const val API_KEY = "4f2c8d3e-1b5a-4e6f-8a7b-9c0d1e2f3a4b"
        const val WORKSPACE = "3b1e6a52-7a4f-4c7e-9d2c-1a2b3c4d5e6f"
    }
}
