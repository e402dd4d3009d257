package sdk.core

import app.reporting.ErrorReporter
import e3.d_2
import e3.e_2
import e3.h_2

internal class Sdk : SdkParts {

    /**
     * Set after construction; reading it before assignment throws
     * UninitializedPropertyAccessException, so TrackerLogger must not log before then.
     */
    private lateinit var trackerState: e_2<DependencyContainer>

    @Suppress("unused")
    private object TrackerReplacedMessage : () -> String {
        override fun invoke(): String =
            "PageTracker closed due to creation of a new PageTracker.\n                         Welredor currently only supports a single active tracker instance."
    }

    /**
     * Selects the error reporter from a container so TrackerLogger can map over the tracker state
     * without holding a container itself.
     */
    private object LoggerSelector : (DependencyContainer) -> ErrorReporter {
        override fun invoke(it: DependencyContainer): ErrorReporter = it.errorReporter
    }

    /** forwards reports to the error reporter of the current tracker state, does nothing when there is none */
    @Suppress("unused")
    private class TrackerLogger(private val sdk: Sdk) : ErrorReporter {
        override fun logInternal(
            message: String,
            e: Throwable?,
        ) {
            // Picks the reporter out of the current tracker state; when the state holds no
            // container (d_2) the report is dropped rather than queued.
            when (val reporter = sdk.trackerState.d(LoggerSelector)) {
                is d_2 -> Unit
                is h_2 -> reporter.g().logInternal(message, e)
            }
        }
    }
}
