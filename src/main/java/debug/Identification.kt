/*
 * Debug record of an identity insertion: tag, alias, optional expiry and priority, time, and the
 * insertion outcome.
 */
package debug

import java.util.Date

data class Identification(
    val tag: String,
    val alias: String,
    val expiry: Date?,
    val priority: Int?,
    val time: Date,
    val insertionResult: InsertionResult
) : DebugAction {

    enum class InsertionResult {
        Success, AlreadyExpired
    }
}
