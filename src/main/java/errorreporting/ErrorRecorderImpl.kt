/*
 * Stores an error record through the DAO only while the count of recent errors is below the quota
 * from the SDK configuration. Failures become a ThrowableError and a refused insert becomes
 * QuotaReachedError.
 */
package errorreporting

import arrow.core.Either
import arrow.core.flatMap
import app.config.ConfigProvider
import db.ErrorDao
import java.util.Date
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.rx2.awaitFirstOrElse
import model.ErrorRecord

internal class ErrorRecorderImpl(
    private val errorDao: ErrorDao,
    private val configProvider: ConfigProvider,
    private val currentTimeFunc: () -> Long,
) : ErrorSubmitter {
    /**
     * Left holds why the record was not stored; Right(Unit) means insertIfBelowQuota returned a
     * non-null result.
     */
    override suspend fun recordError(record: ErrorRecord): Either<ErrorSubmitter.SubmitResult, Unit> =
        Either.catch {
            // Takes the first configuration emitted; an empty stream throws here, and Either.catch
            // turns that into ThrowableError.
            val sdkConfig = configProvider.configuration.awaitFirstOrElse {
                throw NoSuchElementException("Missing SDK configuration")
            }
            // Only errors recorded after this point count towards the quota
            val threshold =
                Date(
                    currentTimeFunc.invoke() -
                        TimeUnit.MILLISECONDS.convert(sdkConfig.errorQuotaPeriodInSeconds, TimeUnit.SECONDS),
                )

            // With errorQuotaPeriodInSeconds 60 and a current time of 1,000,000 ms, the threshold
            // is Date(940,000).
            errorDao.insertIfBelowQuota(record, threshold, sdkConfig.errorQuotaLimit)
        }.mapLeft { throwable ->
            ErrorSubmitter.SubmitResult.ThrowableError(throwable)
        }.flatMap { result ->
            when (result) {
                // A null result from the DAO is read as the quota being full; any other value
                // counts as success.
                null ->
                    Either.Left(ErrorSubmitter.SubmitResult.QuotaReachedError)
                else -> Either.Right(Unit)
            }
        }
}
