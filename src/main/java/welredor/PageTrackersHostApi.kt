/*
 * Declares the four page-tracker operations called from Flutter and binds each one to its own
 * named message channel. setUp registers one handler per channel. Each handler takes the decoded
 * argument list, calls the matching method and replies with either a one-element null list or the
 * wrapped error. Passing a null api clears all four handlers instead.
 */
package welredor

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonErrors as ReplyWrapper

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface PageTrackersHostApi {
  /**
   * None of these methods returns a value; only completion or a thrown error reaches the Flutter
   * side.
   */
  fun createPageTracker(input: CreatePageTrackerInput): Unit

  fun pausePageTracker(input: PageTrackerIdInput): Unit

  fun stopPageTracker(input: PageTrackerIdInput): Unit

  fun resumePageTracker(input: PageTrackerIdInput): Unit

  companion object {
    /** The codec used by PageTrackersHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The lazy delegate just returns the shared codec object, and all four channels below use
      // it.
      PageTrackersCodec
    }
    /** Sets up an instance of `PageTrackersHostApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: PageTrackersHostApi?) {
      // Each run block scopes its own channel value, so the four registrations can repeat the same
      // pattern without name clashes.
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.asiaone_welredor.APPageTrackersHostApi.createPageTrackerWith", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The codec's tag -128 branch has already turned the first argument into a
            // CreatePageTrackerInput, so this cast depends on the Dart side sending that type.
            val inputArg = args[0] as CreatePageTrackerInput
            var wrapped: List<Any?>
            try {
              api.createPageTracker(inputArg)
              // Success is a list holding one null, since the method has no return value.
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = ReplyWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // Clearing the handler stops this channel from dispatching to an old api.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.asiaone_welredor.APPageTrackersHostApi.pausePageTrackerWith", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as PageTrackerIdInput
            var wrapped: List<Any?>
            try {
              api.pausePageTracker(inputArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = ReplyWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.asiaone_welredor.APPageTrackersHostApi.resumePageTrackerWith", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as PageTrackerIdInput
            var wrapped: List<Any?>
            try {
              api.resumePageTracker(inputArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = ReplyWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.asiaone_welredor.APPageTrackersHostApi.stopPageTrackerWith", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as PageTrackerIdInput
            var wrapped: List<Any?>
            try {
              api.stopPageTracker(inputArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = ReplyWrapper.wrapError(exception)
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
