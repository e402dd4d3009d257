package admob

import fe.a_2
import fe.c_2
import fe.i_2

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface HostApi {
  fun show()
  fun loadAd(input: LoadAdInput)
  fun isLoaded(): IsLoadedResult
  fun tryToCloseAds()

  companion object {
    /** The codec used by HostApi. */
    val codec: i_2<Any> by lazy {
      PigeonCodec
    }
    /**
     * Sets up an instance of `HostApi` to handle messages through the `binaryMessenger`.
     */
    fun setUp(binaryMessenger: c_2, api: HostApi?) {
      run {
        val channel = a_2(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.loadAd", codec)
        if (api != null) {
          channel.e { message, reply ->
            val args = message as List<Any?>
            // The single argument must already be decoded by PigeonCodec as type 129, or this cast
            // throws.
            val inputArg = args[0] as LoadAdInput
            // Success replies are a one-element list; any Throwable from the handler is turned
            // into an error list, so Dart always gets a reply.
            val wrapped: List<Any?> = try {
              api.loadAd(inputArg)
              listOf(null)
            } catch (exception: Throwable) {
              PigeonErrors.wrapError(exception)
            }
            reply.a(wrapped)
          }
        } else {
          // A null api unregisters the handler so this channel stops answering.
          channel.e(null)
        }
      }
      run {
        val channel = a_2(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.isLoaded", codec)
        if (api != null) {
          channel.e { message, reply ->
            val wrapped: List<Any?> = try {
              // The IsLoadedResult is encoded by PigeonCodec with tag 128.
              listOf(api.isLoaded())
            } catch (exception: Throwable) {
              PigeonErrors.wrapError(exception)
            }
            reply.a(wrapped)
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel = a_2(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.show", codec)
        if (api != null) {
          channel.e { message, reply ->
            val wrapped: List<Any?> = try {
              api.show()
              listOf(null)
            } catch (exception: Throwable) {
              PigeonErrors.wrapError(exception)
            }
            reply.a(wrapped)
          }
        } else {
          channel.e(null)
        }
      }
      run {
        val channel = a_2(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.tryToCloseAds", codec)
        if (api != null) {
          channel.e { message, reply ->
            val wrapped: List<Any?> = try {
              api.tryToCloseAds()
              listOf(null)
            } catch (exception: Throwable) {
              PigeonErrors.wrapError(exception)
            }
            reply.a(wrapped)
          }
        } else {
          channel.e(null)
        }
      }
    }
  }
}
