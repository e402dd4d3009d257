/*
 * Provides RxJava transformers and a coroutine helper that log and report network failures and
 * retry them with exponential backoff. Reporting is a doOnError side effect, so errors still reach
 * the subscriber. Both retry paths follow the same rules: IOExceptions wait out the backoff and
 * then wait until connectivity is not NOT_CONNECTED, while HttpExceptions with non-client-error
 * codes wait only the backoff. Any other error, or running out of maxRetries, ends retrying.
 * delayForAttempt supplies the backoff for both the Single and the Flow versions.
 */
package app.network

import app.errors.WelredorError
import app.errors.isClientError
import app.errors.mapHttpError
import app.logging.Logger
import app.reporting.ErrorReporter
import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.CompletableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.rx2.awaitFirst
import retrofit2.HttpException

/**
 * retryDelayMillis is the base backoff and maxRetries caps the retries in one run of failures, and
 * both feed delayForAttempt and the retry limits below.
 */
class RetryErrorHandler(
    private val networkConnectivityProvider: ConnectivityStatusProvider,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val logger: Logger,
    private val errorReporter: ErrorReporter,
    private val retryDelayMillis: Long = 500,
    private val maxRetries: Int = 3
) : NetworkErrorHandler {

    override fun completableErrorHandler(reportHttpErrors: Boolean, errorMessageFunc: () -> String): CompletableTransformer {
        return CompletableTransformer {
            it.doOnError { error -> reportError(reportHttpErrors, errorMessageFunc, error) }
        }
    }

    override fun <T : Any> singleErrorHandler(reportHttpErrors: Boolean, errorMessageFunc: () -> String): SingleTransformer<T, T> {
        return SingleTransformer {
            it.doOnError { error ->
                reportError(reportHttpErrors, errorMessageFunc, error)
            }
        }
    }

    override fun <T : Any> retryWhenConnected(): SingleTransformer<T, T> {
        return SingleTransformer {
            retryWhenConnectedSingle(it)
        }
    }

    override suspend fun <T> retryWhenConnectedSuspend(f: suspend () -> T): T {
        // retryWhen collects the flow again on each retry, so f runs again each time, and first
        // returns its single value or throws the final error.
        return flow { emit(f()) }.retryWhenConnectedFlow().first()
    }

    /**
     * IOExceptions are neither logged nor reported, while any non-HTTP throwable is reported even
     * when reportHttpErrors is false.
     */
    private fun reportError(reportHttpErrors: Boolean, errorMessageFunc: () -> String, e: Throwable) {
        when (e) {
            is IOException -> {
                /* ignore this error */
            }
            is HttpException -> {
                val apiError = e.mapHttpError(errorAdapter)

                if (apiError is WelredorError) {
                    logger.error(e) { apiError.localizedMessage }
                } else {
                    logger.error(e, errorMessageFunc)
                }

                // HTTP errors are always logged, but they are reported only when requested and the
                // code is a client error, and the mapped error is sent rather than the raw
                // exception.
                if (reportHttpErrors && e.code().isClientError()) {
                    errorReporter.report(errorMessageFunc(), apiError)
                }
            }

            else -> errorReporter.report(errorMessageFunc(), e)
        }
    }

    /**
     * retryCount is shared by every resubscription of this Single and resets on success, so with
     * maxRetries 3 the delays are 500, 1000 and 2000 ms and the fourth failure in a row
     * propagates.
     */
    private fun <T : Any> retryWhenConnectedSingle(single: Single<T>): SingleSource<T> {
        // Counting the retries here to prevent infinite retry loops
        var retryCount = 0
        return single
            .doOnSuccess { retryCount = 0 }
            .retryWhen { retryStream ->
                retryStream.flatMap<Any> { throwable ->
                    when {
                        retryCount < maxRetries && throwable is IOException -> {
                            val delay = delayForAttempt(++retryCount)
                            // After the backoff, each status other than NOT_CONNECTED that the
                            // provider emits triggers a resubscription.
                            Flowable.timer(delay, TimeUnit.MILLISECONDS).flatMap  {
                                networkConnectivityProvider
                                    .observe()
                                    .toFlowable(BackpressureStrategy.ERROR)
                                    .filter { status -> status != ConnectivityStatusProvider.ConnectionType.NOT_CONNECTED }
                                    .map { it }
                                    .subscribeOn(Schedulers.io())
                            }
                        }
                        retryCount < maxRetries && throwable is HttpException && !throwable.code().isClientError() -> {
                            val delay = delayForAttempt(++retryCount)
                            Flowable.timer(delay, TimeUnit.MILLISECONDS)
                        }
                        else -> {
                            // An error emitted from the handler stream ends retrying and passes
                            // the throwable downstream.
                            Flowable.error<Any>(throwable)
                        }
                    }
                }
            }
    }

    /**
     * Doubles retryDelayMillis once for each attempt past the first, so with 500, attempt 3 goes
     * 500 to 1000 to 2000, while attempts 0 and 1 give an empty range and return 500.
     */
    fun delayForAttempt(retryCount: Int): Long {
        val doubledDelay = (1 until retryCount).fold(retryDelayMillis) { acc, _ ->
            acc * 2
        }

        return max(retryDelayMillis, doubledDelay)
    }

    @ExperimentalCoroutinesApi
    fun <T> Flow<T>.retryWhenConnectedFlow() = retryWhen { cause, attempt ->
        val delayMillis = delayForAttempt(attempt.toInt())
        when {
            attempt >= maxRetries -> false
            cause is IOException -> {
                delay(delayMillis)
                // This waits for connectivity only when the provider's first status is
                // NOT_CONNECTED, and then suspends until a different status arrives.
                val connectionType = networkConnectivityProvider.observe().awaitFirst()
                if (connectionType == ConnectivityStatusProvider.ConnectionType.NOT_CONNECTED) {
                    networkConnectivityProvider.observe().asFlow().dropWhile { connectionStatus ->
                        connectionStatus == ConnectivityStatusProvider.ConnectionType.NOT_CONNECTED
                    }.first()
                }
                true
            }
            cause is HttpException && !cause.code().isClientError() -> {
                delay(delayMillis)
                true
            }
            else -> false
        }
    }
}
