package pigeon

import android.util.Log

/**
 * Pigeon's reply forms, shared by the plugins' host APIs: a success is a one-element list, an error
 * is [code, message, details].
 */
object PigeonErrors {
    /**
     * A null result still gives a one-element list: [null].
     */
    fun wrapResult(result: Any?): List<Any?> = listOf(result)

    fun wrapError(exception: Throwable): List<Any?> =
        if (exception is FlutterErrorException) {
            listOf(exception.code, exception.message, exception.details)
        } else {
            listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
            )
        }

    /**
     * Details is an empty string, not null.
     */
    fun createConnectionError(channelName: String): FlutterErrorException =
        FlutterErrorException("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
