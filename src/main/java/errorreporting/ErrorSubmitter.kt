package errorreporting

import app.config.ConfigProvider
import app.util.Either
import errorreporting.db.ErrorDao
import errorreporting.db.ErrorRecord

/**
 * Either's left side carries the failure kind, with QuotaReachedError kept apart from any other
 * Throwable.
 */
interface ErrorSubmitter {
    sealed class SubmitResult {
        object QuotaReachedError : SubmitResult()
        data class Other(val e: Throwable) : SubmitResult()
    }

    suspend fun submit(error: ErrorRecord): Either<SubmitResult, Unit>

    companion object {
        // currentTimeFunc supplies the clock, so callers and tests control the time.
        fun create(
            errorDao: ErrorDao,
            configProvider: ConfigProvider,
            currentTimeFunc: () -> Long
        ): ErrorSubmitter = ErrorRecorderImpl(errorDao, configProvider, currentTimeFunc)
    }
}
