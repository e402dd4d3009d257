package example

import android.content.res.Configuration
import android.os.LocaleList
import android.net.Uri
import apiserver.ApiServer
import app.android.R
import com.welredor.android.EventProperties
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
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.Date
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.prebid.mobile.PrebidMobile
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import welredor.WelredorHolder
import welredor.toEventProperties

/** Starts the example host on Robolectric with a script of JSON lines (example/script.jsonl by default). */
fun main(args: Array<String>) {
    // JUnitCore passes no arguments to the test, so the script path travels as a system property.
    System.setProperty(SCRIPT_PROPERTY, args.firstOrNull() ?: "example/script.jsonl")
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // The process exits with 1 when any test failed, 0 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

const val SCRIPT_PROPERTY = "example.script"

/** Runs the script inside Robolectric's sandbox. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val lines = File(System.getProperty(SCRIPT_PROPERTY)).readLines()
        // The API server stand-in starts with the host, at the port of the app's base URL settings.
        val port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.welredor_api_base_url)).port
        // use closes the server when the script ends, even if playing it throws.
        ApiServer(port).use { ScriptPlayer(ExampleApp(), it).play(lines) }
    }
}

/**
 * Plays the Dart side from a script, one JSON command a line; # starts a comment. The welredor states
 * read [apiServer], the API server stand-in that the host started.
 */
class ScriptPlayer(private val app: ExampleApp, apiServer: ApiServer? = null, private val out: (String) -> Unit = ::println) {
    private val dart get() = app.dart
    private val engine get() = app.engine
    /**
     * Lazy, so a player without a server works until a welredor state is asked; only then is a
     * null server an error.
     */
    private val server by lazy { ExampleApiServer(apiServer!!, app) }

    /** What `{"state": NAME}` prints: the state of an SDK that a plugin drives, or of a piece that the app calls. */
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
        "welredor-events" to { server.events() },
        "welredor-traffic" to { server.traffic() },
        "welredor-app" to { server.app() },
        "process" to ExamplePieces::process,
        "fensatix" to ExamplePieces::crashShieldHandler,
        "tracing" to ExamplePieces::tracing,
        "rxcompletable" to ExamplePieces::rxCompletable,
        "merger" to ExamplePieces::merger,
    )

    /**
     * Each command's first key is its name and holds its main operand; its other keys hold the
     * rest.
     */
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
            // Only dialogs that are still showing are printed.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
                out("dialog ${it.javaClass.simpleName}")
                printTree(it.window!!.decorView.findViewById<View>(android.R.id.content)!!, 1)
            }
        },
        "view" to { c -> callView(c) },
        "welredor" to { c -> callWelredor(c) },
        "media" to { c -> playMedia(c) },
        "state" to { c -> out("state ${c.getString("state")}: ${states.getValue(c.getString("state"))()}") },
        "locales" to { c ->
            // A configuration change: the system locales become these, and the engine tells its resolver.
            val resources = app.activity.resources
            val config = Configuration(resources.configuration)
            // Tags are joined into one list, e.g. ["en-US", "fr"] becomes "en-US,fr".
            config.setLocales(LocaleList.forLanguageTags((value(c, "locales") as List<*>).joinToString(",")))
            resources.updateConfiguration(config, resources.displayMetrics)
            engine.localeResolver.onConfigurationChanged(config)
        },
        // A memory trim: the system tells the application's component callbacks the level.
        "trim" to { c -> app.activity.application.onTrimMemory(c.getInt("trim")) },
        "pickLocale" to { c ->
            val supported = (value(c, "pickLocale") as List<*>).map { Locale.forLanguageTag(it as String) }
            out("picked ${engine.localeResolver.pickSupportedLocale(supported)?.toLanguageTag()}")
        },
        "page" to { c ->
            if (c.has("call")) return@to callPage(c)
            val web = webView(engine.view(c.getInt("page")).view)!!
            val client = shadowOf(web).webViewClient
            // With navigate the client decides on the new URL; without it the current page is
            // reported finished.
            if (c.has("navigate")) client.shouldOverrideUrlLoading(web, c.getString("navigate")) else client.onPageFinished(web, web.url)
        },
        "click" to { c ->
            val view = engine.view(c.getInt("click")).view
            // The view is looked up by its id name in the app's package; an unknown name yields no
            // view and prints so.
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
            // The command's name must be the first key of the line; any other first key stops the
            // script.
            val name = command.keys().next().takeIf { it in commands } ?: error("unknown command: $line")
            commands.getValue(name)(command)
            // After each command the main looper runs whatever is due, so its effects show before
            // the next line.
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
        // Pages are numbered from 1 in the script and from 0 in the list.
        val page = Shadow.extract<ShadowPageWebView>(ShadowPageWebView.pages[command.getInt("page") - 1])
        val name = command.getString("call")
        val json = command.optJSONArray("args") ?: JSONArray()
        // JSON objects go in as their text, as a page passes JSON to an interface method; other
        // values are converted as usual.
        val args = List(json.length()) { json.get(it).let { arg -> if (arg is JSONObject) arg.toString() else DartSide.fromJson(arg) } }
        // The first registered interface with a method of that name marked @JavascriptInterface;
        // none throws.
        val (target, method) = page.interfaces.values.firstNotNullOf { target ->
            target.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
                ?.let { target to it }
        }
        out("<- page ${command.getInt("page")} $name ${DartSide.show(method.invoke(target, *args.toTypedArray()))}")
    }

    /** `{"view": N, "call": METHOD, "args": [...]}`: calls public METHOD on the first view of platform view N's tree that has it. */
    private fun callView(command: JSONObject) {
        val name = command.getString("call")
        val (method, result) = call(views(engine.view(command.getInt("view")).view), name, value(command, "args") as List<Any?>? ?: emptyList())
        out("<- view ${command.getInt("view")} $name${if (method.returnType == Void.TYPE) "" else " " + DartSide.show(result)}")
    }

    /** What `welredor` calls returned, by the name that their command gave with `as`. */
    private val kept = mutableMapOf<String, Any>()

    /**
     * `{"welredor": METHOD, "args": [...]}`: calls public METHOD of the running Welredor, the one that
     * the plugin's `initWith` started, as a library caller does; prints the return. `"as": NAME` keeps
     * the return (a tracker), and `"on": NAME` calls a method of what was kept instead.
     */
    private fun callWelredor(command: JSONObject) {
        val name = command.getString("welredor")
        val target = if (command.has("on")) kept.getValue(command.getString("on")) else WelredorHolder.welredor
        val (method, result) = call(listOf(target), name, value(command, "args") as List<Any?>? ?: emptyList())
        // A kept return must not be null.
        if (command.has("as")) kept[command.getString("as")] = result!!
        out("<- welredor $name${if (method.returnType == Void.TYPE) "" else " " + DartSide.show(result)}")
    }

    /** Calls public METHOD on the first of [targets] that has it for [args], each given as [argument] makes it. */
    private fun call(targets: List<Any>, name: String, args: List<Any?>): Pair<Method, Any?> {
        // The first target and overload whose parameter count matches and whose converted
        // arguments all fit.
        val (target, method, values) = targets.firstNotNullOf { target ->
            target.javaClass.methods.filter { it.name == name && it.parameterCount == args.size }.firstNotNullOfOrNull { method ->
                val values = method.genericParameterTypes.zip(args, ::argument)
                // A null fits any non-primitive parameter; otherwise the value must be an instance
                // of the boxed type, so a Long fits a long.
                val fit = method.parameterTypes.zip(values).all { (type, v) -> if (v == null) !type.isPrimitive else type.kotlin.javaObjectType.isInstance(v) }
                Triple(target, method, values).takeIf { fit }
            }
        }
        // what the SDK returns may be of a class that is not public
        method.isAccessible = true
        return method to method.invoke(target, *values.toTypedArray())
    }

    /**
     * A JSON value as a parameter of [type]: a null for an interface (a callback) prints its calls, a
     * null for a project class with a parameterless constructor is that class's defaults; a number is
     * a long, or a Date's milliseconds; a string is a Uri, an object EventProperties (as the plugin maps
     * them), and a list a List's elements or a project class's constructor arguments.
     */
    @Suppress("UNCHECKED_CAST")
    private fun argument(type: Type, arg: Any?): Any? {
        // A parameter type that is neither a class nor a parameterized class is treated as Any.
        val raw: Class<*> = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: Any::class.java
        return when {
            // Each call on the proxy is printed, with views shown by class name, and returns null.
            raw.isInterface && arg == null -> Proxy.newProxyInstance(raw.classLoader, arrayOf(raw)) { _, m, a ->
                out("-> ${raw.simpleName}.${m.name} ${a.orEmpty().joinToString { if (it is View) it.javaClass.simpleName else it.toString() }}")
                null
            }
            // a project class with a parameterless constructor: its defaults
            arg == null && !raw.name.startsWith("java.") && raw.constructors.any { it.parameterCount == 0 } -> raw.getConstructor().newInstance()
            // JSON numbers may decode as Integer, so they are widened for long parameters.
            arg is Number && raw in listOf<Class<*>?>(Long::class.javaPrimitiveType, Long::class.javaObjectType) -> arg.toLong()
            arg is Number && raw == Date::class.java -> Date(arg.toLong())
            arg is String && raw == Uri::class.java -> Uri.parse(arg)
            arg is Map<*, *> && raw == EventProperties::class.java -> (arg as Map<String, Any?>).toEventProperties()
            arg is List<*> && type is ParameterizedType && raw == List::class.java -> arg.map { argument(type.actualTypeArguments[0], it) }
            // The constructor is picked by argument count; with none, the list itself is passed
            // on, and it must then fit the parameter.
            arg is List<*> && !raw.name.startsWith("java.") -> raw.constructors.firstOrNull { it.parameterCount == arg.size }
                ?.let { it.newInstance(*it.genericParameterTypes.zip(arg, ::argument).toTypedArray()) } ?: arg
            else -> arg
        }
    }

    /** The media that each VideoView plays, once it is prepared, and the listener it last told so. */
    private val media = mutableMapOf<VideoView, MediaPlayer>()
    /**
     * Listener identity is kept, so a listener the app set again can be told again.
     */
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
            // The shadow player needs media info with the duration for this source before
            // prepare().
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(command.getInt("duration"), 0))
            MediaPlayer().apply {
                setDataSource(shadow.videoURIString)
                prepare()
            }
        }
        // Compared by identity: onPrepared reaches only a listener not yet told.
        if (prepared[video] !== shadow.onPreparedListener) {
            prepared[video] = shadow.onPreparedListener
            shadow.onPreparedListener.onPrepared(player)
        }
        val to = command.getInt("to")
        while (video.currentPosition < to) {
            // Moves in steps of MEDIA_STEP_MS with real waiting between them, e.g. from 0 to 250:
            // 100, 200, 250.
            video.seekTo(minOf(video.currentPosition + MEDIA_STEP_MS, to))
            app.idle(MEDIA_STEP_MS.toLong())
        }
        // Completion fires only when the target reaches the full duration.
        if (to >= player.duration) shadow.onCompletionListener.onCompletion(player)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun printTree(view: View, depth: Int) {
        val line = StringBuilder("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) {
            // An id with no resource entry, such as a generated one, prints as its number.
            line.append(" #").append(runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString()))
        }
        // The color prints as 8 hex digits, alpha first.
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
                // Cleared, so each tree prints only the URLs loaded since the last one.
                page.loadedUrls.clear()
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
        }
    }
}

/**
 * The step of media playback, in both video position and real time.
 */
private const val MEDIA_STEP_MS = 100
