/*
 * Forwards alias provider callbacks to alias storage and error reporting. A provided identity is
 * stored as Present under its tag, and a cleared one as Absent. Both calls pass null priority and
 * expiry. Errors go to the error reporter along with the tag.
 */
package alias

import com.welredor.android.identity.AliasProvider
import functional.Absent
import functional.Present
import app.reporting.ErrorReporter
import functional.Maybe
import java.util.Date

internal class AliasProviderListener(
    private val aliasStorage: AliasReporter,
    private val errorReporter: ErrorReporter
) : AliasProvider.Listener {

    override fun onIdentityProvided(tag: String, identity: String) {
        aliasStorage.associateIdentity(
            Present(identity),
            tag,
            null,
            null
        )
    }

    /**
     * Clearing stores Absent for the tag, which deletes its entry.
     */
    override fun onIdentityCleared(tag: String) {
        aliasStorage.associateIdentity(
            Absent,
            tag,
            null,
            null
        )
    }

    override fun onError(tag: String, throwable: Throwable) {
        errorReporter.report("Error in alias provider '$tag", throwable)
    }
}

private fun AliasReporter.associateIdentity(identity: Maybe<String>, tag: String, priority: Int?, expiry: Date?) =
    store(identity, tag, priority, expiry)
