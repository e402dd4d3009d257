/*
 * Turns the provider's action stream into screen state, keeping only actions that an enabled
 * filter accepts. filterState holds the on/off flags, and uiState recomputes through combine
 * whenever the flags or the actions change. uiState starts eagerly in a main-thread scope, so
 * until both sources have emitted it holds the default with only ALL on and no actions.
 */
package debug

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.stateIn

class DebugViewModel(debugActionProvider: DebugActionProvider) {

    /**
     * SupervisorJob stops one failed child from cancelling the whole scope, and Main.immediate
     * skips re-dispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob().plus(Dispatchers.Main.immediate))
    private var resetAction: () -> Unit = ResetNoOp
    private var dismissAction: () -> Unit = DismissNoOp

    private val filterState = MutableStateFlow(defaultUiState().filters)
    /**
     * This initial value repeats defaultUiState's filters, so changing the defaults means editing
     * both places.
     */
    private val uiState: StateFlow<DebugUiState> = stateIn(
        combine(filterState, debugActionProvider.debugActions) { filters, debugActions ->
            DebugUiState(filters = filters, debugActions = filterActions(debugActions, filters))
        },
        scope,
        SharingStarted.Eagerly,
        DebugUiState(
            filters = listOf(
                DebugFilter.ALL to true,
                DebugFilter.EVENTS to false,
                DebugFilter.IDENTITY to false,
                DebugFilter.TARGETING to false,
                DebugFilter.COHORTS to false
            ),
            debugActions = listOf()
        )
    )

    /**
     * Keeps input order. For example, with ALL off and only EVENTS on, an AdRequest is dropped
     * while EventTracked and EventPublished stay.
     */
    private fun filterActions(
        actions: List<DebugAction>,
        filters: List<Pair<DebugFilter, Boolean>>
    ): List<DebugAction> {
        return buildList {
            actions.forEach { action ->
                if (filterPredicate(filters).invoke(action)) {
                    add(action)
                }
            }
        }
    }

    private fun defaultUiState(): DebugUiState {
        return DebugUiState(
            filters = listOf(
                DebugFilter.ALL to true,
                DebugFilter.EVENTS to false,
                DebugFilter.IDENTITY to false,
                DebugFilter.TARGETING to false,
                DebugFilter.COHORTS to false
            ),
            debugActions = emptyList()
        )
    }

    private fun filterPredicate(filters: List<Pair<DebugFilter, Boolean>>) =
        FilterPredicate(filters)

    // An action is kept when at least one enabled filter accepts it.
    private class FilterPredicate(
        private val filters: List<Pair<DebugFilter, Boolean>>
    ) : (DebugAction) -> Boolean {

        // A disabled pair adds false without running its predicate, and an empty or all-off list
        // rejects every action. With only COHORTS on, just CohortUpdate passes.
        override fun invoke(debugAction: DebugAction): Boolean {
            return filters.fold(false) { acc, item ->
                acc || (item.second && item.first.predicate().invoke(debugAction))
            }
        }
    }

    private object DismissNoOp : () -> Unit {
        override fun invoke() {
            noOp()
        }

        private fun noOp() {
        }
    }

    private object ResetNoOp : () -> Unit {
        override fun invoke() {
            noOp()
        }

        private fun noOp() {
        }
    }
}

/**
 * Forwards to the library stateIn extension so the property initializer can pass the flow as an
 * ordinary argument.
 */
private fun <T> stateIn(flow: Flow<T>, scope: CoroutineScope, started: SharingStarted, initial: T) = flow.stateIn(scope, started, initial)
