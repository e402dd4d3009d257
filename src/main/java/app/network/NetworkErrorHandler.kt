package app.network

import io.reactivex.CompletableTransformer
import io.reactivex.SingleTransformer

/**
 * How API calls handle failures: log them, report client errors, and retry network and server
 * errors once the device is connected.
 */
interface NetworkErrorHandler {
    fun completableErrorHandler(reportHttpErrors: Boolean, errorMessageFunc: () -> String): CompletableTransformer

    fun <T : Any> singleErrorHandler(reportHttpErrors: Boolean, errorMessageFunc: () -> String): SingleTransformer<T, T>

    /**
     * T : Any because an RxJava 2 Single cannot emit null.
     */
    fun <T : Any> retryWhenConnected(): SingleTransformer<T, T>

    /**
     * The coroutine counterpart of retryWhenConnected. f may run more than once, so it should be
     * safe to repeat.
     */
    suspend fun <T> retryWhenConnectedSuspend(f: suspend () -> T): T
}
