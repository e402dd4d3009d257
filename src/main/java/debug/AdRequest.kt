/*
 * Debug record of an ad request: its provider, attached cohorts and time.
 */
package debug

import java.util.Date

data class AdRequest(
    val provider: String,
    val cohortsAttached: List<String>,
    val time: Date
) : DebugAction
