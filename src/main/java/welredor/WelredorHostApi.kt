package welredor

import fe.a_2
import fe.c_2
import fe.i_2

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface WelredorHostApi {
  /**
   * The reply is sent only when the callback is invoked, so every path must call it exactly once.
   */
  fun initialize(input: WelredorInitInput, callback: (Result<Unit>) -> Unit)

  companion object {
    /** The codec used by WelredorHostApi. */
    val codec: i_2<Any?> by lazy {
      WelredorCodec
    }
    /** Sets up an instance of `WelredorHostApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: c_2, api: WelredorHostApi?) {
      run {
        val channel = a_2(binaryMessenger, "dev.flutter.pigeon.asiaone_welredor.AsiaoneWelredorHostApi.initWith", codec)
        if (api != null) {
          // An exception thrown by initialize itself, such as a malformed UUID, is not caught here
          // and escapes the handler.
          channel.e { message, reply ->
            val args = message as List<Any?>
            val inputArg = args[0] as WelredorInitInput
            api.initialize(inputArg) { Result ->
              val error = Result.exceptionOrNull()
              if (error != null) {
                reply.a(ReplyWrapper.wrapError(error))
              } else {
                // Unit results are sent as a null value.
                reply.a(ReplyWrapper.wrapResult(null))
              }
            }
          }
        } else {
          channel.e(null)
        }
      }
    }
  }
}
