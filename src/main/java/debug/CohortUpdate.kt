/*
 * Debug record of the cohorts current at a given time.
 */
package debug

import java.util.Date

data class CohortUpdate(
    val currentCohorts: List<String>,
    val time: Date
) : DebugAction
