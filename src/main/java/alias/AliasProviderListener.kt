package alias

import com.welredor.android.identity.AliasProvider
import e3.d_2
import e3.h_2
import app.reporting.ErrorReporter

/**
 * Maps alias provider callbacks onto alias storage for the provider's tag.
 */
internal class AliasProviderListener(
    private val aliasStorage: AliasStorage,
    private val errorReporter: ErrorReporter
) : AliasProvider.Listener {

    override fun onIdentityProvided(tag: String, identity: String) {
        aliasStorage.associateIdentity(
            h_2(identity),
            tag,
            null,
            null
        )
    }

    /**
     * Clearing stores d_2.b for the tag rather than deleting the entry.
     */
    override fun onIdentityCleared(tag: String) {
        aliasStorage.associateIdentity(
            d_2.b,
            tag,
            null,
            null
        )
    }

    /**
     * Errors are reported, not rethrown, so the provider keeps running.
     */
    override fun onError(tag: String, throwable: Throwable) {
        errorReporter.report("Error in alias provider '$tag", throwable)
    }
}
