/*
 * Maps each filter tab label to a test on debug actions, so the action list can be narrowed by
 * kind. Each constant's predicate() returns a stateless singleton that checks the action's
 * concrete type.
 */
package debug

enum class DebugFilter(val label: String) {
    ALL("All"),
    EVENTS("Events"),
    IDENTITY("Identities"),
    /**
     * TARGETING shows under the label Impressions and matches only AdRequest actions.
     */
    TARGETING("Impressions"),
    COHORTS("Cohorts");

    /**
     * The view model calls this on every check, so each branch hands back a shared object instead
     * of building a new lambda.
     */
    fun predicate(): (DebugAction) -> Boolean = when (this) {
        ALL -> AllPredicate
        EVENTS -> EventsPredicate
        IDENTITY -> IdentityPredicate
        TARGETING -> TargetingPredicate
        COHORTS -> CohortsPredicate
    }

    /**
     * Accepts everything, so while ALL is enabled every action shows whatever the other flags say.
     */
    private object AllPredicate : (DebugAction) -> Boolean {
        override fun invoke(action: DebugAction): Boolean = true
    }

    private object EventsPredicate : (DebugAction) -> Boolean {
        override fun invoke(action: DebugAction): Boolean =
            action is EventTracked || action is EventPublished
    }

    private object IdentityPredicate : (DebugAction) -> Boolean {
        override fun invoke(action: DebugAction): Boolean =
            action is Identification || action is IdentityPublished
    }

    private object TargetingPredicate : (DebugAction) -> Boolean {
        override fun invoke(action: DebugAction): Boolean =
            action is AdRequest
    }

    private object CohortsPredicate : (DebugAction) -> Boolean {
        override fun invoke(action: DebugAction): Boolean =
            action is CohortUpdate
    }
}
