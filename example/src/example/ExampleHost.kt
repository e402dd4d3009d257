package example

import android.content.res.Configuration
import android.os.LocaleList
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.FacebookSdk
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.util.Locale
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.prebid.mobile.PrebidMobile
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the example host on Robolectric with a script of JSON lines (example/script.jsonl by default). */
fun main(args: Array<String>) {
    System.setProperty(SCRIPT_PROPERTY, args.firstOrNull() ?: "example/script.jsonl")
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

const val SCRIPT_PROPERTY = "example.script"

/** Runs the script inside Robolectric's sandbox. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val lines = File(System.getProperty(SCRIPT_PROPERTY)).readLines()
        ScriptPlayer(ExampleApp()).play(lines)
    }
}

/** Plays the Dart side from a script, one JSON command a line; # starts a comment. */
class ScriptPlayer(private val app: ExampleApp, private val out: (String) -> Unit = ::println) {
    private val dart get() = app.dart
    private val engine get() = app.engine

    /** What `{"state": NAME}` prints: the state of an SDK that a plugin drives. */
    private val states: Map<String, () -> String> = mapOf(
        "facebook" to {
            "autoLogAppEventsEnabled=${FacebookSdk.getAutoLogAppEventsEnabled()} " +
                "advertiserIDCollectionEnabled=${FacebookSdk.getAdvertiserIDCollectionEnabled()}"
        },
        "admob" to { "testDeviceIds=${MobileAds.getRequestConfiguration().testDeviceIds}" },
        "prebid" to {
            "host=${PrebidMobile.getPrebidServerHost()} url=${PrebidMobile.getPrebidServerHost()?.hostUrl} " +
                "timeoutMillis=${PrebidMobile.getTimeoutMillis()} accountId=${PrebidMobile.getPrebidServerAccountId()}"
        },
        "welredor-config" to ExampleApiServer::configuration,
        "welredor-classification" to ExampleSdkParts::classification,
        "welredor-metrics" to ExampleSdkParts::metrics,
        "welredor-errors" to ExampleSdkParts::errors,
        "welredor-memory" to ExampleSdkParts::memory,
    )

    private val commands: Map<String, (JSONObject) -> Unit> = mapOf(
        "send" to { c -> dart.send(c.getString("send"), value(c, "message")) },
        "invoke" to { c -> dart.invoke(c.getString("invoke"), c.getString("method"), value(c, "arguments")) },
        "create" to { c ->
            val view = engine.createView(c.getString("create"), c.getInt("id"), DartCodec.encodeMessage(value(c, "params")))
            out("created view ${c.getInt("id")}: ${view.javaClass.simpleName}")
        },
        "dispose" to { c -> engine.disposeView(c.getInt("dispose")) },
        "answer" to { c -> dart.answer(c.getString("answer"), c.optString("method").ifEmpty { null }, value(c, "result")) },
        "idle" to { c -> app.idle(c.getLong("idle")) },
        "tree" to { c -> printTree(engine.view(c.getInt("tree")).view, 0) },
        "state" to { c -> out("state ${c.getString("state")}: ${states.getValue(c.getString("state"))()}") },
        "locales" to { c ->
            // A configuration change: the system locales become these, and the engine tells its resolver.
            val resources = app.activity.resources
            val config = Configuration(resources.configuration)
            config.setLocales(LocaleList.forLanguageTags((value(c, "locales") as List<*>).joinToString(",")))
            resources.updateConfiguration(config, resources.displayMetrics)
            engine.localeResolver.onConfigurationChanged(config)
        },
        "pickLocale" to { c ->
            val supported = (value(c, "pickLocale") as List<*>).map { Locale.forLanguageTag(it as String) }
            out("picked ${engine.localeResolver.pickSupportedLocale(supported)?.toLanguageTag()}")
        },
        "page" to { c ->
            val web = webView(engine.view(c.getInt("page")).view)!!
            val client = shadowOf(web).webViewClient
            if (c.has("navigate")) client.shouldOverrideUrlLoading(web, c.getString("navigate")) else client.onPageFinished(web, web.url)
        },
        "click" to { c ->
            val view = engine.view(c.getInt("click")).view
            view.findViewById<View>(view.resources.getIdentifier(c.getString("view"), "id", view.context.packageName))?.performClick()
                ?: out("no view ${c.getString("view")}")
        },
        "back" to { _ -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: out("no dialog open") },
    )

    fun play(lines: List<String>) {
        for (line in lines.map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            out(">> $line")
            val command = JSONObject(line)
            val name = commands.keys.firstOrNull { command.has(it) } ?: error("unknown command: $line")
            commands.getValue(name)(command)
            app.idle()
        }
    }

    private fun value(command: JSONObject, key: String): Any? = DartSide.fromJson(command.opt(key))

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    private fun printTree(view: View, depth: Int) {
        val line = StringBuilder("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) {
            line.append(" #").append(runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString()))
        }
        if (view is TextView) line.append(" ").append(DartSide.show(view.text.toString())).append(" color=%08x".format(view.currentTextColor))
        (view.background as? ColorDrawable)?.let { line.append(" background=%08x".format(it.color)) }
        if (view is ImageView && view.drawable != null) line.append(" image=").append(view.drawable.javaClass.simpleName)
        if (view.visibility == View.GONE) line.append(" gone")
        if (view.visibility == View.INVISIBLE) line.append(" invisible")
        if (view is WebView) {
            val web = shadowOf(view)
            web.lastLoadedUrl?.let { line.append(" url=").append(it) }
            web.lastLoadDataWithBaseURL?.let { line.append(" base=").append(it.baseUrl).append(" data=").append(DartSide.show(it.data)) }
        }
        out(line.toString())
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
        }
    }
}
