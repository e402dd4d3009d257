/*
 * Declares the four calls Flutter can make on the interstitial host side and binds each call to
 * its own named message channel. `setUp` installs one handler per channel, and the handler calls
 * the matching method on the given `HostApi`. For a Unit method the handler replies with a
 * one-element list holding null; for `isLoaded` the list holds the result. If the method throws,
 * the handler replies with the list from `PigeonErrors.wrapError`. Passing null clears all four
 * handlers, which is what `AdMobPlugin.onDetachedFromEngine` does.
 */
package admob

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import pigeon.PigeonErrors

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface HostApi {
  fun show()
  fun loadAd(input: LoadAdInput)
  fun isLoaded(): IsLoadedResult
  fun tryToCloseAds()

  companion object {
    /** The codec used by HostApi. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonCodec
    }
    /**
     * Sets up an instance of `HostApi` to handle messages through the `binaryMessenger`.
     */
    fun setUp(binaryMessenger: BinaryMessenger, api: HostApi?) {
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.loadAd", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // `PigeonCodec` has already decoded tag 129 into a `LoadAdInput`, so the first list
            // entry is the typed object. The casts run before the try, so a failed cast does not
            // become an error reply.
            val inputArg = args[0] as LoadAdInput
            val wrapped: List<Any?> = try {
              api.loadAd(inputArg)
              // A one-element list holding null is the success reply for a call that returns
              // nothing.
              listOf(null)
            } catch (exception: Throwable) {
              PigeonErrors.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // With a null api the handler is removed, so this channel no longer answers here.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.isLoaded", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val wrapped: List<Any?> = try {
              // `PigeonCodec` writes the `IsLoadedResult` with tag 128, so the Dart side receives
              // the typed value rather than a bare list.
              listOf(api.isLoaded())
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.show", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val wrapped: List<Any?> = try {
              api.show()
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
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdHostApi.tryToCloseAds", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val wrapped: List<Any?> = try {
              api.tryToCloseAds()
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
