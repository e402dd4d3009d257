package errorreporting

import com.welredor.android.internal.errorreporting.api.model.ErrorBody
import model.ErrorRecord

/** A version number (major.minor.patch) as the script names its own version. */
internal val jsVersionRegex = Regex("""\d+\.\d+\.\d+""")

/** A stored error as the error reporting API takes it. */
object ErrorBodyMapper {
    fun map(record: ErrorRecord) = with(record) {
        // Arguments are positional and several are nullable strings, so reordering ErrorBody's
        // parameters would swap values silently. The row's id and submitted flag are not sent.
        ErrorBody(platform.asString(), appSDKVersion, nativeSDKVersion, JSSDKVersion, errorDate, userId, errorMessage, stackTrace, additionalDetails, hostApp, deviceName)
    }
}
