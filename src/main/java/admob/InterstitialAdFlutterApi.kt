/*
 * Sends two interstitial events, closed and loaded, from the host to Flutter, each on its own
 * channel with no payload. The Dart reply is turned into a `Result` for the caller's callback. A
 * list of more than one element becomes a failure whose code, message and details come from its
 * first three entries. A shorter list is a success. A reply that is not a list becomes a
 * connection error, for example null when no Dart handler answers.
 */
package admob

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import pigeon.FlutterErrorException
import pigeon.PigeonErrors

class InterstitialAdFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by InterstitialAdFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The standard codec is enough here because these events carry no custom types.
      StandardMessageCodec()
    }
  }
  fun onAdClosed(callbackArg: (Result<Unit>) -> Unit) {
    val channel =
        BasicMessageChannel<Any?>(
            binaryMessenger,
            "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.onAdClosed",
            codec)
    channel.send(null) {
      val wrapped: Result<Unit> =
          if (it is List<*>) {
            if (it.size > 1) {
              Result.failure(
                  FlutterErrorException(
                      it[0] as String,
                      it[1] as String,
                      it[2] as String?))
            } else {
              Result.success(Unit)
            }
          } else {
            Result.failure(
                PigeonErrors.createConnectionError(
                    "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.onAdClosed"))
          }
      callbackArg(wrapped)
    }
  }
  fun onAdLoaded(callbackArg: (Result<Unit>) -> Unit) {
    val channel =
        BasicMessageChannel<Any?>(
            binaryMessenger,
            "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.onAdLoaded",
            codec)
    channel.send(null) {
      val wrapped: Result<Unit> =
          if (it is List<*>) {
            if (it.size > 1) {
              Result.failure(
                  FlutterErrorException(
                      it[0] as String,
                      it[1] as String,
                      it[2] as String?))
            } else {
              Result.success(Unit)
            }
          } else {
            Result.failure(
                PigeonErrors.createConnectionError(
                    "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.onAdLoaded"))
          }
      callbackArg(wrapped)
    }
  }
}
