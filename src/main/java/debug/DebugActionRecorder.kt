package debug

import java.util.Date

/**
 * Records, for the debug overlay, what the SDK did with the user's identities. The overlay's
 * recorder implements it (SyncRepository's addIdentityPublished and addIdentification play these roles).
 */
interface DebugActionRecorder {
    /** An alias that a provider gave, stored or already past its [expiry]: an [Identification]. */
    suspend fun record(identity: String, tag: String, priority: Int?, expiry: Date?, result: Identification.InsertionResult)

    /** What the server answered when an alias was published: an [IdentityPublished]. */
    suspend fun recordAlias(tag: String, identity: String, priority: Int, response: ServerResponse)
}
