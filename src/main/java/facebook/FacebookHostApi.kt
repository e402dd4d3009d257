/*
 * Binds the three host methods to Flutter message channels, one channel per method. setUp creates
 * each channel with the shared codec. With a non-null api, it installs a handler that reads the
 * single BoolInput argument, calls the matching method and replies. With null, it removes the
 * handlers.
 */
package facebook

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonErrors

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 */
interface FacebookHostApi {
  fun setAdvertiserIDCollectionEnabled(input: BoolInput)
  fun setAutoLogAppEventsEnabled(input: BoolInput)
  fun setAdvertiserTrackingEnabled(input: BoolInput)

  companion object {

    // Resolves only to FacebookMessageCodec, which rebuilds BoolInput from its tagged form before
    // any handler sees the message.
    val codec: MessageCodec<Any?> by lazy {
          FacebookMessageCodec
        }
    /** Sets up an instance of `FacebookHostApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: FacebookHostApi?) {
      // Each run block scopes one channel. The messenger routes by the channel name, so this
      // handler only gets messages sent under this exact name.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_facebook.AsiaoneFacebookHostApi.setAutoLogAppEventsEnabled", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as BoolInput
            // A successful call replies with a one-element list holding null, since the host
            // methods return nothing. Any Throwable from the method is turned into the reply by
            // PigeonErrors.wrapError, so the caller still gets an answer.
            val wrapped: List<Any?> = try {
              api.setAutoLogAppEventsEnabled(inputArg)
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_facebook.AsiaoneFacebookHostApi.setAdvertiserIDCollectionEnabled", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as BoolInput
            val wrapped: List<Any?> = try {
              api.setAdvertiserIDCollectionEnabled(inputArg)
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_facebook.AsiaoneFacebookHostApi.setAdvertiserTrackingEnabled", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as BoolInput
            val wrapped: List<Any?> = try {
              api.setAdvertiserTrackingEnabled(inputArg)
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
    }
  }
}
