package app.logging

/**
 * The SDK's log calls: each message is built only when its level is printed.
 */
interface Logger {
    /**
     * The throwable is optional at every level; when given, it goes with the message.
     */
    fun debug(e: Throwable? = null, message: () -> String)

    fun info(e: Throwable? = null, message: () -> String)

    fun warn(e: Throwable? = null, message: () -> String)

    fun error(e: Throwable? = null, message: () -> String)

    /**
     * The Internal variants take the same arguments as the public levels.
     */
    fun verboseInternal(e: Throwable? = null, message: () -> String)

    fun debugInternal(e: Throwable? = null, message: () -> String)

    /** A message that only tells what happened, at debug level. */
    fun log(e: Throwable? = null, message: () -> String) = debug(e, message)
}
