/*
 * Defines the contract for recording an error: the result is Unit on success, or a SubmitResult
 * that tells a reached quota apart from a thrown failure. create builds an ErrorRecorderImpl.
 */
package errorreporting

import app.config.ConfigProvider
import arrow.core.Either
import db.ErrorDao
import model.ErrorRecord

interface ErrorSubmitter {
    sealed class SubmitResult {
        object QuotaReachedError : SubmitResult()
        data class ThrowableError(val cause: Throwable) : SubmitResult()
    }

    suspend fun recordError(record: ErrorRecord): Either<SubmitResult, Unit>

    companion object {
        fun create(
            errorDao: ErrorDao,
            configProvider: ConfigProvider,
            currentTimeFunc: () -> Long
        ): ErrorSubmitter = ErrorRecorderImpl(errorDao, configProvider, currentTimeFunc)
    }
}
