package sdk.core

internal interface PageStateHost {
    /**
     * Delegates to the session holder, so every host interface shares one place where tracker work
     * is run.
     */
    fun runOnTracker(func: (DependencyContainer) -> Unit) =
        tracker.runOnTracker(func)

    val tracker: SessionHolder
}
