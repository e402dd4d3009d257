package admob

import fe.a_2
import fe.c_2
import fe.i_2
import fe.q_2

class InterstitialAdFlutterApi(private val binaryMessenger: c_2) {
  companion object {
    /** The codec used by InterstitialAdFlutterApi. */
    val codec: i_2<Any> by lazy {
      q_2()
    }
  }
  /**
   * Each call sends one onAdClosed message with no arguments and passes the parsed outcome to
   * callbackArg.
   */
  fun setOnAdClosedListener(callbackArg: (Result<Unit>) -> Unit) {
    val channel =
        a_2(
            binaryMessenger,
            "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.onAdClosed",
            codec)
    // The reply is a list: one element means success, and more than one carries code, message and
    // optional details of an error raised on the Dart side.
    channel.d(null) {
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
  /**
   * Same reply handling as onAdClosed, but on the onAdLoaded channel.
   */
  fun setOnAdLoadedListener(callbackArg: (Result<Unit>) -> Unit) {
    val channel =
        a_2(
            binaryMessenger,
            "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.onAdLoaded",
            codec)
    channel.d(null) {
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
