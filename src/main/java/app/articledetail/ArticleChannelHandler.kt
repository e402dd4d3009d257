/*
 * Connects a Flutter MethodChannel to three listener callbacks in one direction and sends events
 * back in the other. The constructor registers the call handler at once. Incoming
 * "loadHTMLStringWithBaseURL", "updateTheme" and "updateUI" calls have their HashMap arguments
 * unpacked and passed to the matching listener. Each replies -11 when that listener is unset and
 * -10 when a required argument is missing or unusable. Outgoing calls report image taps, finished
 * page loads and navigation questions, with the Dart reply to the last one passed to a callback
 * through NavigateResultHandler. dispose clears the handler so later calls no longer reach the
 * listeners.
 */
package app.articledetail

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ArticleChannelHandler(private val _channel: MethodChannel) {

    /**
     * Receives the page string plus an optional base URL, MIME type, encoding and history URL; the
     * history URL is read from the "failUrl" argument.
     */
    var loadHtmlListener: ((baseUrl: String?, string: String, mimeType: String?, encoding: String?, historyUrl: String?) -> Unit)? =
        null
    var updateUIListener: ((ArticleViewModel) -> Unit)? = null
    var updateThemeListener: ((Theme) -> Unit)? = null

    init {
        registerHandler()
    }

    private fun handleLoadHtml(call: MethodCall, result: MethodChannel.Result) {
        // This check runs before any argument parsing, so an unset listener is reported as -11
        // even when the arguments are also bad.
        if (loadHtmlListener == null) {
            return result.error(
                "-11",
                "ArticleDetailViewMethodChannel loadHTMLStringWithBaseURL is not set!",
                null
            )
        }
        // The safe casts turn a non-map argument, a missing key or a wrongly typed value into null
        // instead of throwing.
        val args = call.arguments as? HashMap<*, *>
        val string = args?.get("string") as? String
        val baseUrl = args?.get("baseUrl") as? String
        val mimeType = args?.get("mimeType") as? String
        val encoding = args?.get("encoding") as? String
        val historyUrl = args?.get("failUrl") as? String

        // Only "string" is required; all other values may reach the listener as null.
        if (string != null) {
            loadHtmlListener?.invoke(baseUrl, string, mimeType, encoding, historyUrl)
            return result.success(null)
        }

        result.error("-10", "_loadHTMLString argument not provide!", null)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadHTMLStringWithBaseURL" -> handleLoadHtml(call, result)
            "updateTheme" -> handleUpdateTheme(call, result)
            "updateUI" -> handleUpdateUI(call, result)
            else -> result.notImplemented()
        }
    }

    /** Stops taking calls from the channel, once the platform view is disposed. */
    fun dispose() {
        _channel.setMethodCallHandler(null)
    }

    private fun registerHandler() {

        _channel.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    private fun handleUpdateTheme(call: MethodCall, result: MethodChannel.Result) {
        if (updateThemeListener == null) {
            return result.error(
                "-11",
                "ArticleDetailViewMethodChannel updateTheme is not set!",
                null
            )
        }

        val args = call.arguments as? HashMap<*, *>
        val map = args?.get("theme") as? HashMap<*, *>
        // A missing map and a map that themeFromMap cannot turn into a theme both lead to the -10
        // reply.
        val theme = if (map != null)
            Theme.themeFromMap(map) else null
        if (theme != null) {
            updateThemeListener?.invoke(theme)
            return result.success(null)
        }

        return result.error(
            "-10",
            "_updateTheme argument not provide!",
            null
        )
    }

    private fun handleUpdateUI(call: MethodCall, result: MethodChannel.Result) {
        if (updateUIListener == null) {
            return result.error(
                "-11",
                "ArticleDetailViewMethodChannel updateUI is not set!",
                null
            )
        }

        val args = call.arguments as? HashMap<*, *>
        val map = args?.get("viewModel") as? HashMap<*, *>
        // A constructor call never yields null, so -10 is returned only when the "viewModel" map
        // is absent or not a HashMap.
        val viewModel = if (map != null)
            ArticleViewModel(map) else null
        if (viewModel != null) {
            updateUIListener?.invoke(viewModel)
            return result.success(null)
        }

        return result.error(
            "-10",
            "_updateUI argument not provide!",
            null
        )
    }


    fun notifyImageTap() {
        _channel.invokeMethod("onImageTap", null)
    }

    fun notifyWebviewFinishLoading() {
        _channel.invokeMethod("onWebviewFinishLoading", null)
    }

    /**
     * The callback runs only when Dart replies with a Boolean or null. On an error, a
     * not-implemented reply or any other reply type it is never called, so callers must not depend
     * on it firing.
     */
    fun sendShouldNavigate(url: String, callback: (shouldNavigate: Boolean?) -> Unit) {
        val args = hashMapOf("url" to url)
        _channel.invokeMethod(
            "webviewShouldNavigate",
            args,
            NavigateResultHandler(callback)
        )
    }

    class NavigateResultHandler(private val callback: (shouldNavigate: Boolean?) -> Unit) : MethodChannel.Result {
        override fun success(result: Any?) {
            // The nullable type check also matches null, so a null reply reaches the callback as
            // null.
            if (result is Boolean?) {
                callback(result)
                println("result: $result")
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            println("webviewShouldNavigate error: $errorCode $errorMessage")

        }

        override fun notImplemented() {
            println("webviewShouldNavigate not implemented")
        }
    }
}
