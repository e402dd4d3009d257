/*
 * Screen snapshot: each filter with its enabled flag, plus the actions that pass.
 */
package debug

data class DebugUiState(
    val filters: List<Pair<DebugFilter, Boolean>>,
    val debugActions: List<DebugAction>
)
