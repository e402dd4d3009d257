/*
 * Records user identities as aliases. Each call is metered through trackApiCall, then deferred
 * through runOnTracker until session components exist. There ensureInitialized runs before the
 * aliases are added to the components' aliasSink.
 */
package sdk.core

import app.metrics2.ApiCallName
import com.welredor.android.Alias
import functional.Present
import java.util.Date

internal interface IdentityHost : Lifecycle, TrackApiHost, PageStateHost, IdentityCalls {
    override fun setIdentity(
        identity: String,
        priority: Int?,
        expiry: Date?,
    ) = ApiCallName.SET_IDENTITY.trackApiCall {
        runOnTracker {
            ensureInitialized()

            // A single identity is stored under the fixed tag "default". Priority and expiry are
            // passed through as given, including null.
            with(it.aliasSink) {
                add(
                    identity = Present(identity),
                    tag = "default",
                    userPriority = priority,
                    expiration = expiry,
                )
            }
        }
    }

    override fun setIdentities(aliases: List<Alias>) =
        ApiCallName.SET_IDENTITIES.trackApiCall {
            runOnTracker { components ->
                ensureInitialized()

                // An empty list still runs ensureInitialized but adds nothing; every entry,
                // duplicates included, is passed to add in list order.
                for (alias in aliases) {
                    components.aliasSink.add(
                        identity = Present(alias.identity),
                        tag = alias.tag,
                        userPriority = alias.priority,
                        expiration = alias.expiry,
                    )
                }
            }
        }
}
