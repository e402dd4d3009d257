/*
 * Declares the four calls that Dart can make to the Prebid host side and binds each to its own
 * message channel. setUp opens one BasicMessageChannel per call, and all of them use the Prebid
 * codec so the input classes can be decoded. Each handler runs its call and replies with a
 * one-element list, holding null on success or the wrapped error on failure. Passing a null api
 * clears all four handlers. initialize is the only asynchronous call, and its reply is sent from
 * the callback rather than from the handler itself.
 */
package admob

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonErrors

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface PrebidHostApi {
    /**
     * These calls return nothing; an exception thrown from them becomes an error reply instead of
     * escaping the handler.
     */
    fun setCustomPrebidServerUrl(input: SetCustomPrebidServerUrlInput)
    fun setTimeoutMillis(input: SetTimeoutMillisInput)
    fun setAccountId(input: SetAccountIdInput)
    /**
     * The callback has to be called with the outcome, because the Dart side gets its reply only
     * from inside it.
     */
    fun initialize(callback: (Result<Unit>) -> Unit)

    companion object {
        /** The codec used by PrebidHostApi. */
        val codec: MessageCodec<Any?> by lazy { PrebidMessageCodec }
        /** Sets up an instance of `PrebidHostApi` to handle messages through the `binaryMessenger`. */
        fun setUp(binaryMessenger: BinaryMessenger, api: PrebidHostApi?) {
            run {
                // The channel name must match the one the Dart side sends to exactly, or its
                // messages find no handler.
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobPrebidHostApi.setCustomPrebidServerUrl", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        // The first list element is the call's only argument, already decoded to
                        // its input type by the codec.
                        val inputArg = args[0] as SetCustomPrebidServerUrlInput
                        val wrapped: List<Any?> = try {
                            api.setCustomPrebidServerUrl(inputArg)
                            // A list holding one null element is the success reply for a call that
                            // has no result.
                            listOf(null)
                        } catch (exception: Throwable) {
                            PigeonErrors.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    // With no api, the handler is removed, so this call is no longer served.
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobPrebidHostApi.setTimeoutMillis", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val inputArg = args[0] as SetTimeoutMillisInput
                        val wrapped: List<Any?> = try {
                            api.setTimeoutMillis(inputArg)
                            listOf(null)
                        } catch (exception: Throwable) {
                            PigeonErrors.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobPrebidHostApi.setAccountId", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val inputArg = args[0] as SetAccountIdInput
                        val wrapped: List<Any?> = try {
                            api.setAccountId(inputArg)
                            listOf(null)
                        } catch (exception: Throwable) {
                            PigeonErrors.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobPrebidHostApi.initialize", codec)
                if (api != null) {
                    // This call carries no arguments, so the message is not read.
                    channel.setMessageHandler { _, reply ->
                        // The reply waits for the SDK's start; a failure is sent through wrapError.
                        api.initialize { result: Result<Unit> ->
                            val error = result.exceptionOrNull()
                            reply.reply(if (error != null) PigeonErrors.wrapError(error) else listOf(null))
                        }
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}
