package welredor

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonErrors as ReplyWrapper

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface WelredorHostApi {
  /**
   * The reply is sent only when the callback is invoked, so every path must call it exactly once.
   */
  fun initialize(input: WelredorInitInput, callback: (Result<Unit>) -> Unit)

  companion object {
    /** The codec used by WelredorHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      WelredorCodec
    }
    /** Sets up an instance of `WelredorHostApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: WelredorHostApi?) {
      run {
        val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.asiaone_welredor.AsiaoneWelredorHostApi.initWith", codec)
        if (api != null) {
          // An exception thrown by initialize itself, such as a malformed UUID, is not caught here
          // and escapes the handler.
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as WelredorInitInput
            api.initialize(inputArg) { result ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(ReplyWrapper.wrapError(error))
              } else {
                // Unit results are sent as a null value.
                reply.reply(ReplyWrapper.wrapResult(null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
