/*
 * Logs RxJava stream errors with a message that depends on the kind of failure, and offers
 * status-code range checks. The Flowable and Single operators add doOnError hooks that send each
 * throwable through logError to logHttpError. That function picks the message by HttpException
 * status range, by IOException, or falls back to a generic one. The stream's error still passes on
 * unchanged.
 */
package app.errors

import app.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.HttpException
import java.io.IOException

internal fun Throwable.logError(
    logger: Logger,
    actionAndResource: String
) = logHttpError(logger, actionAndResource)

fun Int.isClientError() = this in 400..499

fun Int.isServerError() = this in 500..599

fun Int.isSuccessful() = this in 200..299

fun <T> Flowable<T>.logObservableErrors(
    logger: Logger,
    actionAndResource: String
): Flowable<T> =
    doOnError {
        it.logError(logger, actionAndResource)
    }

fun <T> Single<T>.logSingleErrors(
    logger: Logger,
    actionAndResource: String
): Single<T> =
    doOnError {
        it.logError(logger, actionAndResource)
    }

/**
 * On each success, the text that func builds from the value is logged at error level, and the
 * value is passed on unchanged.
 */
fun <T> Single<T>.logAndMapResult(
    logger: Logger,
    func: (T) -> String
): Single<T> = doOnSuccess {
    logger.error { func(it) }
}

private fun Throwable.logHttpError(logger: Logger, actionAndResource: String) {
    return when (this) {
        is HttpException -> {
            val logMessage = when {
                // A 404, for example, falls in 400..499 and gets the workspace id and API key
                // message; codes outside 4xx and 5xx, such as a 3xx, take the else branch.
                code().isClientError() -> {
                    { "Error $actionAndResource - please check that your workspace id & API " +
                        "key is correct, or contact customer support (Http error: ${code()})" }
                }
                code().isServerError() -> {
                    { "Error $actionAndResource - server error (Http error: ${code()})" }
                }
                else -> {
                    { "Error $actionAndResource - unknown server error (Http error: ${code()})" }
                }
            }

            // Only the message is given here, while the IOException and fallback branches also
            // hand the throwable to log.
            logger.error(message = logMessage)
        }

        is IOException -> {
            logger.log(this) { "Error $actionAndResource - unable to reach servers" }
        }

        else -> {
            logger.log(this) { "Error $actionAndResource - unknown" }
        }
    }
}
