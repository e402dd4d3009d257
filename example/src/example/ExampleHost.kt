package example

import android.content.res.Configuration
import android.os.LocaleList
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.facebook.FacebookSdk
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.util.Locale
import java.lang.reflect.Proxy
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.prebid.mobile.PrebidMobile
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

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
        "admob-interstitial" to { "log=${ShadowLog.getLogsForTag("InterstitialAd").map { it.msg }}" },
        "prebid" to {
            "host=${PrebidMobile.getPrebidServerHost()} url=${PrebidMobile.getPrebidServerHost()?.hostUrl} " +
                "timeoutMillis=${PrebidMobile.getTimeoutMillis()} accountId=${PrebidMobile.getPrebidServerAccountId()}"
        },
        "welredor-config" to ExampleApiServer::configuration,
        "welredor-classification" to ExampleSdkParts::classification,
        "welredor-metrics" to ExampleSdkParts::metrics,
        "welredor-errors" to ExampleSdkParts::errors,
        "welredor-memory" to ExampleSdkParts::memory,
        "welredor-identity" to ExampleIdentity::identity,
        "welredor-state" to ExampleIdentity::state,
        "welredor-thirdparty" to ExampleIdentity::thirdParty,
        "welredor-events" to ExampleApiServer::events,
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
        "tree" to { c ->
            printTree(engine.view(c.getInt("tree")).view, 0)
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
                out("dialog ${it.javaClass.simpleName}")
                printTree(it.window!!.decorView.findViewById<View>(android.R.id.content)!!, 1)
            }
        },
        "view" to { c -> callView(c) },
        "media" to { c -> playMedia(c) },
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
            if (c.has("call")) return@to callPage(c)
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
            val name = command.keys().next().takeIf { it in commands } ?: error("unknown command: $line")
            commands.getValue(name)(command)
            app.idle()
        }
    }

    private fun value(command: JSONObject, key: String): Any? = DartSide.fromJson(command.opt(key))

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
    /**
     * `{"page": N, "call": METHOD, "args": [...]}`: the page of WebView N (numbered from 1 in the
     * order they added a JavaScript interface) calls METHOD of that interface, with each JSON object
     * of args as its text; prints the return.
     */
    private fun callPage(command: JSONObject) {
        val page = Shadow.extract<ShadowPageWebView>(ShadowPageWebView.pages[command.getInt("page") - 1])
        val name = command.getString("call")
        val json = command.optJSONArray("args") ?: JSONArray()
        val args = List(json.length()) { json.get(it).let { arg -> if (arg is JSONObject) arg.toString() else DartSide.fromJson(arg) } }
        val (target, method) = page.interfaces.values.firstNotNullOf { target ->
            target.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
                ?.let { target to it }
        }
        out("<- page ${command.getInt("page")} $name ${DartSide.show(method.invoke(target, *args.toTypedArray()))}")
    }

    /**
     * `{"view": N, "call": METHOD, "args": [...]}`: calls public METHOD on the first view of
     * platform view N's tree that has it; a null for an interface (a callback) prints its calls, a
     * null for a project class with a parameterless constructor is that class's defaults.
     */
    private fun callView(command: JSONObject) {
        val name = command.getString("call")
        val args = value(command, "args") as List<Any?>? ?: emptyList()
        val (target, method) = views(engine.view(command.getInt("view")).view).firstNotNullOf { view ->
            view.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }?.let { view to it }
        }
        val values = method.parameterTypes.zip(args) { type, arg ->
            when {
                type.isInterface && arg == null -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
                    out("-> ${type.simpleName}.${m.name} ${a.orEmpty().joinToString { if (it is View) it.javaClass.simpleName else it.toString() }}")
                    null
                }
                // a project class with a parameterless constructor: its defaults
                arg == null && !type.name.startsWith("java.") && type.constructors.any { it.parameterCount == 0 } ->
                    type.getConstructor().newInstance()
                arg is Number && type in listOf(Long::class.javaPrimitiveType, Long::class.javaObjectType) -> arg.toLong()
                else -> arg
            }
        }
        val result = method.invoke(target, *values.toTypedArray())
        out("<- view ${command.getInt("view")} $name${if (method.returnType == Void.TYPE) "" else " " + DartSide.show(result)}")
    }

    /** The media that each VideoView plays, once it is prepared, and the listener it last told so. */
    private val media = mutableMapOf<VideoView, MediaPlayer>()
    private val prepared = mutableMapOf<VideoView, MediaPlayer.OnPreparedListener>()

    /**
     * `{"media": N, "duration": MS, "to": MS}`: the first VideoView of platform view N plays its
     * video (`duration` long) up to `to`, in real time; at its end it completes. The video prepares
     * on first use and again whenever the app set it again. Robolectric's VideoView plays nothing.
     */
    private fun playMedia(command: JSONObject) {
        val video = views(engine.view(command.getInt("media")).view).filterIsInstance<VideoView>().first()
        val shadow = shadowOf(video)
        val player = media.getOrPut(video) {
            val source = DataSource.toDataSource(shadow.videoURIString)
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(command.getInt("duration"), 0))
            MediaPlayer().apply {
                setDataSource(shadow.videoURIString)
                prepare()
            }
        }
        if (prepared[video] !== shadow.onPreparedListener) {
            prepared[video] = shadow.onPreparedListener
            shadow.onPreparedListener.onPrepared(player)
        }
        val to = command.getInt("to")
        while (video.currentPosition < to) {
            video.seekTo(minOf(video.currentPosition + MEDIA_STEP_MS, to))
            app.idle(MEDIA_STEP_MS.toLong())
        }
        if (to >= player.duration) shadow.onCompletionListener.onCompletion(player)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun printTree(view: View, depth: Int) {
        val line = StringBuilder("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) {
            line.append(" #").append(runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString()))
        }
        if (view is TextView) line.append(" ").append(DartSide.show(view.text.toString())).append(" color=%08x".format(view.currentTextColor))
        (view.background as? ColorDrawable)?.let { line.append(" background=%08x".format(it.color)) }
        if (view is ImageView && view.drawable != null) line.append(" image=").append(view.drawable.javaClass.simpleName)
        (view as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it > 0 }
            ?.let { line.append(" src=").append(view.resources.getResourceEntryName(it)) }
        if (view.visibility == View.GONE) line.append(" gone")
        if (view.visibility == View.INVISIBLE) line.append(" invisible")
        if (view is WebView) {
            val web = shadowOf(view)
            web.lastLoadedUrl?.let { line.append(" url=").append(it) }
            web.lastLoadDataWithBaseURL?.let { line.append(" base=").append(it.baseUrl).append(" data=").append(DartSide.show(it.data)) }
        }
        out(line.toString())
        (Shadow.extract<Any>(view) as? ShadowPageWebView)?.let { page ->
            synchronized(page.loadedUrls) {
                page.loadedUrls.forEach { out("  ".repeat(depth + 1) + "loaded " + it) }
                page.loadedUrls.clear()
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
        }
    }
}

private const val MEDIA_STEP_MS = 100
