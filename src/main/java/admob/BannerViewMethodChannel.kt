/*
 * Routes load, pause and resume calls for one banner view, arriving on a Flutter method channel,
 * to callbacks that the owner sets. The handler is registered at construction, and every call is
 * reposted to the main looper before dispatch, so the callbacks run on the UI thread. Each handler
 * replies with an error when its callback is unset; otherwise it invokes the callback and replies
 * success. dispose detaches the channel handler but leaves the callbacks set.
 */
package admob

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdSize
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

class BannerViewMethodChannel(
    private val context: Context,
    private val channel: MethodChannel
) {
    companion object {
        /**
         * Kept in the companion and given the instance explicitly; unknown method names get
         * notImplemented.
         */
        private fun handleMethodCall(
            call: MethodCall,
            instance: BannerViewMethodChannel,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "load" -> {
                    instance.handleLoad(call, result)
                }

                "pause" -> {
                    instance.handlePause(call, result)
                }

                "resume" -> {
                    instance.handleResume(call, result)
                }

                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    private fun registerChannelHandler() {
        channel.setMethodCallHandler { call, result ->
            dispatchOnMainThread(call, result)
        }
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    // Controller
    private var loadAdCallback: ((String, AdSize, String?, Map<String, String>?) -> Unit)? = null
    private var pauseCallback: (() -> Unit)? = null
    private var resumeCallback: (() -> Unit)? = null

    init {
        registerChannelHandler()
    }

    // Call
    private fun dispatchOnMainThread(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // A new Handler on the main looper is built for each call, and the reply is sent from
        // inside the posted block.
        Handler(Looper.getMainLooper()).post {
            handleMethodCall(
                call,
                this,
                result,
            )
        }
    }

    // Handlers
    private fun handleLoad(call: MethodCall, result: MethodChannel.Result) {
        // The callback check comes first, so with no callback set the reply is -11 even when the
        // arguments are also missing.
        val callback = loadAdCallback ?: run {
            result.error("-11", "FLBannerViewMethodChannel load is not set!", null)
            return
        }

        val arguments = call.arguments as? HashMap<*, *>
        val adUnitId = arguments?.get("adUnitId") as? String
        // The size map goes to AdSizeFactory; an unknown kind or a missing width there leaves
        // adSize null and so produces the -10 error below.
        val adSizeCustomMap = arguments?.get("adSize") as? HashMap<Any, Any>
        val adSize = adSizeCustomMap?.let {
            AdSizeFactory.toAdSize(context, it)
        }
        val placementId = arguments?.get("placementId") as? String
        val customTargeting = arguments?.get("customTargeting") as? HashMap<*, *>
        // Every key and value must be a String or the casts throw, while a missing or non-map
        // customTargeting just gives null.
        val customTargetingMap = customTargeting?.map { (key, value) ->
            key as String to value as String
        }?.toMap()

        if (adUnitId == null || adSize == null) {
            result.error("-10", "_load argument not provide!", null)
            return
        }

        callback.invoke(adUnitId, adSize, placementId, customTargetingMap)
        result.success(null)
    }

    private fun handlePause(call: MethodCall, result: MethodChannel.Result) {
        val callback = pauseCallback ?: run {
            result.error("-21", "FLBannerViewMethodChannel pause is not set!", null)
            return
        }

        // As with load, success is replied after the callback runs.
        callback.invoke()
        result.success(null)
    }

    private fun handleResume(call: MethodCall, result: MethodChannel.Result) {
        val callback = resumeCallback ?: run {
            result.error("-22", "FLBannerViewMethodChannel resume is not set!", null)
            return
        }

        // As with pause, success is replied after the callback runs.
        callback.invoke()
        result.success(null)
    }

    // Set Controller
    fun setLoadAdCallback(callback: ((String, AdSize, String?, Map<String, String>?) -> Unit)?) {
        loadAdCallback = callback
    }

    fun setPauseCallback(callback: (() -> Unit)?) {
        pauseCallback = callback
    }

    fun setResumeCallback(callback: (() -> Unit)?) {
        resumeCallback = callback
    }
}
