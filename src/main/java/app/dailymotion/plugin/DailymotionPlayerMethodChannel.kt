/*
 * Bridges a Flutter MethodChannel to native player code through three callbacks that the owner
 * assigns after construction. The constructor installs the channel handler at once. onMethodCall
 * routes "load", "setCustomConfig" and "createPlayer" to handlers. Each handler replies "-11" if
 * its callback is unset and "-10" if its arguments are missing, and otherwise invokes the
 * callback. sendEvent carries events the other way, and dispose removes the handler.
 */
package app.dailymotion.plugin

import android.content.Context
import com.dailymotion.player.android.sdk.webview.error.PlayerError
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler for DailymotionPlayer method
 * Native (Android) module will implement the logic for player communication
 */
class DailymotionPlayerMethodChannel(
    private val context: Context,
    private val channel: MethodChannel
) {

    var loadCallback: ((String) -> Unit)? = null
    /**
     * Gets the player id, an optional string config, and two functions: call the first on success
     * or the second with a PlayerError. The Flutter result stays unanswered until one of them
     * runs.
     */
    var createPlayerCallback: ((String, Map<String, String>?, () -> Unit, (PlayerError) -> Unit) -> Unit)? =
        null
    var customConfigCallback: ((Map<String, String>) -> Unit)? = null

    init {
        setupMethodCallHandler()
    }

    /// Send data to Flutter
    fun sendEvent(map: HashMap<String, Any>, result: MethodChannel.Result? = null) {
        // Calls the Dart-side "onEvent" method with the map; pass a Result to receive Dart's
        // reply, or leave it null to ignore the reply.
        channel.invokeMethod("onEvent", map, result)
    }

    /**
     *  Dispose method - detach the handler from channel
     */
    fun dispose() {
        // After this, calls from Dart on this channel reach no native handler, while the assigned
        // callbacks stay as they are.
        channel.setMethodCallHandler(null)
    }

    /**
     * setup method call handler with Native
     */
    private fun setupMethodCallHandler() {
        channel.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    /**
     * When receive method call with method and argument maps
     *
     * It will navigate to correct handler accordingly
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "load" -> handleLoad(call, result)
            "setCustomConfig" -> handleSetCustomConfig(call, result)
            "createPlayer" -> {
                handleCreatePlayer(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Cal back for load videoId method
     */
    private fun handleLoad(call: MethodCall, result: MethodChannel.Result) {
        // Checked before parsing, so an unset callback is reported as "-11" even when the
        // arguments are valid.
        if (loadCallback == null) {
            result.error("-11", "DailymotionPlayerViewMethodChannel load is not set!", null)
            return
        }

        (call.arguments as? HashMap<String, Any?>)?.let {
            (it["videoId"] as? String)?.let { value ->
                loadCallback?.invoke(value)
                // The early return skips the fallback error below, so the result is answered
                // exactly once.
                result.success(null)
                return
            }
        }

        // Reached when the arguments are not a HashMap, or when videoId is missing or not a
        // String, for example {"videoId": 42}.
        result.error("-10", "_load argument not provide!", null)
    }

    private fun handleSetCustomConfig(call: MethodCall, result: MethodChannel.Result) {
        if (customConfigCallback == null) {
            result.error(
                "-11",
                "DailymotionPlayerViewMethodChannel setCustomConfig is not set!",
                null
            )
            return
        }
        (call.arguments as? HashMap<String, Any?>)?.let {
            ((it["customConfig"] as? HashMap<*, *>)?.map {
                // Each entry's key and value are cast to String, turning {"mute": "true"} into a
                // Map<String, String>.
                Pair(it.key as String, it.value as String)
            }?.toMap())?.let { value ->
                customConfigCallback?.invoke(value)
                result.success(null)
                return
            }
        }

        // Reached when the arguments are not a HashMap, or when customConfig is absent or not a
        // HashMap.
        result.error("-10", "_setCustomConfig argument not provide!", null)

    }

    private fun handleCreatePlayer(call: MethodCall, result: MethodChannel.Result) {
        if (createPlayerCallback == null) {
            result.error("-11", "DailymotionPlayerViewMethodChannel createPlayer is not set!", null)
            return
        }

        val arguments = call.arguments as? HashMap<String, Any?>
        // Only playerId is required; when customConfig is missing or not a HashMap, it is passed
        // on as null.
        val playerId = arguments?.get("playerId") as? String
        val customConfig =
            ((arguments?.get("customConfig") as? HashMap<*, *>)?.map {
                Pair(it.key as String, it.value as String)
            }?.toMap())

        if (playerId != null) {
            // The reply is deferred: the result is answered only when the callback invokes one of
            // the two lambdas below.
            createPlayerCallback?.invoke(
                playerId,
                customConfig,
                {
                    result.success(null)
                },
                {
                    // The PlayerError's fields go as error details, which the channel codec encodes.
                    result.error(
                        "-20",
                        "DailymotionPlayerViewMethodChannel createPlayer error $it",
                        mapOf("code" to it.code, "message" to it.message, "details" to it.details)
                    )
                }
            )
        } else {
            // A missing or non-String playerId fails at once, without calling the callback.
            result.error("-10", "_createPlayer argument not provide!", null)
        }
    }

    companion object

}
