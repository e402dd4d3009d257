/*
 * Connects two Flutter-side calls to a native handler over basic message channels that use
 * AdMobMessageCodec. setUp creates one channel per method. Each handler unpacks the first
 * argument, calls the api and replies with a one-item list: the result, or null for a void call.
 * When the call throws, it replies with the list built by PigeonErrors.wrapError. Passing a null
 * api removes both handlers instead.
 */
package admob

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonErrors

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface AdmobHostApi {

    fun setTestDeviceIds(input: SetTestDeviceIdsInput)
    fun adaptiveBannerAdSize(input: AdaptiveBannerAdSizeInput): SizeResult

    companion object {
        /** The codec used by AdmobHostApi. */
        val codec: MessageCodec<Any?> by lazy { AdMobMessageCodec }
        /** Sets up an instance of `AdmobHostApi` to handle messages through the `binaryMessenger`. */
        fun setUp(binaryMessenger: BinaryMessenger, api: AdmobHostApi?) {
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobHostApi.setTestDeviceIds", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val inputArg = args[0] as SetTestDeviceIdsInput
                        var wrapped: List<Any?>
                        try {
                            api.setTestDeviceIds(inputArg)
                            // The single null item marks success for a method that returns
                            // nothing.
                            wrapped = listOf<Any?>(null)
                        } catch (exception: Throwable) {
                            wrapped = PigeonErrors.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobHostApi.adaptiveBannerAdSize", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val inputArg = args[0] as AdaptiveBannerAdSizeInput
                        val wrapped: List<Any?> = try {
                            // The returned SizeResult is written by the codec under tag 130.
                            listOf(api.adaptiveBannerAdSize(inputArg))
                        } catch (exception: Throwable) {
                            PigeonErrors.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}
