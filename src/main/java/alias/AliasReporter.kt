/*
 * Declares the contract for storing an alias with its tag, optional priority and optional expiry.
 * A companion factory builds the AliasStorage implementation from its dependencies.
 */
package alias

import app.reporting.ErrorReporter
import app.logging.Logger
import db.AliasDao
import debug.DebugActionRecorder
import kotlinx.coroutines.CoroutineScope
import functional.Maybe
import java.util.Date

internal interface AliasReporter {
    fun store(
        alias: Maybe<String>,
        tag: String,
        priority: Int?,
        expiry: Date?
    )

    companion object AliasReporterFactory {
        fun create(
            dao: AliasDao,
            errorReporter: ErrorReporter,
            logger: Logger,
            debugActionRecorder: DebugActionRecorder,
            scope: CoroutineScope,
            currentTimeFunc: () -> Long
        ): AliasReporter {
            // currentTimeFunc is passed through unchanged, so the caller decides which clock the
            // storage reads.
            return AliasStorage(
                dao,
                errorReporter,
                logger,
                debugActionRecorder,
                scope,
                currentTimeFunc
            )
        }
    }
}
