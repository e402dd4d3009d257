/*
 * Configures the Prebid Mobile SDK on behalf of Flutter as the PrebidHostApi handler, which create
 * registers on the messenger. The setters change SDK-wide settings directly. initialize starts the
 * SDK and passes its outcome to Flutter's callback once the SDK reports a status.
 */
package admob

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import org.prebid.mobile.Host
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.api.data.InitializationStatus

class PrebidController(private val context: Context) : PrebidHostApi {
    companion object {
        private fun onInitialized(
            callback: (Result<Unit>) -> Unit,
            status: InitializationStatus
        ) {
            // Any status other than SUCCEEDED becomes a failure carrying the message from
            // status.description.
            val result = if (status == InitializationStatus.SUCCEEDED) Result.success(Unit)
            else Result.failure(Throwable(status.description))

            callback(result)
        }

        fun create(context: Context, messenger: BinaryMessenger): PrebidController {
            val controller = PrebidController(context)
            PrebidHostApi.setUp(messenger, controller)
            return controller
        }
    }

    override fun setCustomPrebidServerUrl(input: SetCustomPrebidServerUrlInput) {
        // The URL is stored on Host.CUSTOM before that host is selected, so the server host points
        // at the new URL.
        Host.CUSTOM.setHostUrl(input.url)
        PrebidMobile.setPrebidServerHost(Host.CUSTOM)
        Log.d("FLPrebidController", "setCustomPrebidServerUrl")
    }

    override fun setTimeoutMillis(input: SetTimeoutMillisInput) {
        // The Long is narrowed to Int, so 2000L becomes 2000; values past Int.MAX_VALUE keep only
        // their low 32 bits.
        PrebidMobile.setTimeoutMillis(input.mills.toInt())
        Log.d("FLPrebidController", "setTimeoutMillis")
    }

    override fun initialize(callback: (Result<Unit>) -> Unit) {
        PrebidMobile.initializeSdk(
            context
        ) { status -> onInitialized(callback, status) }
    }

    override fun setAccountId(input: SetAccountIdInput) {
        PrebidMobile.setPrebidServerAccountId(input.accountId)
        Log.d("FLPrebidController", "setAccountId")
    }
}
