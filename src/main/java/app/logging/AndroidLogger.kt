/*
 * Routes log calls to one of two tags at fixed priorities and passes surviving messages on to
 * LogUtils.printMessage. Each public method hands its level and a lazily built message to the
 * private log method. That method drops the call when the level is below minLevel, unless
 * Log.isLoggable enables the public tag. minLevel starts at Log.ERROR, is shared by every call and
 * changes only through setMinLevel.
 */
package app.logging

import android.util.Log
import functional.getOrElse
import functional.maybeOf

object AndroidLogger : Logger {

    private var minLevel: Int = Log.ERROR

    override fun debug(e: Throwable?, message: () -> String) {
        log("Welredor", Log.DEBUG, message, e)
    }

    override fun verboseInternal(e: Throwable?, message: () -> String) {
        log("Welredor-Internal", Log.VERBOSE, message, e)
    }

    override fun info(e: Throwable?, message: () -> String) {
        log("Welredor", Log.INFO, message, e)
    }

    override fun error(e: Throwable?, message: () -> String) {
        log("Welredor", Log.ERROR, message, e)
    }

    override fun debugInternal(e: Throwable?, message: () -> String) {
        log("Welredor-Internal", Log.DEBUG, message, e)
    }

    override fun warn(e: Throwable?, message: () -> String) {
        log("Welredor", Log.WARN, message, e)
    }

    private fun log(tag: String, level: Int, message: () -> String, e: Throwable?) {
        // The public tag can also be enabled through Log.isLoggable; the internal one only by level.
        if (tag == "Welredor") {
            if (level < minLevel && !Log.isLoggable(tag, level)) {
                return
            }
        } else if (tag == "Welredor-Internal") {
            if (level < minLevel) {
                return
            }
        }
        // The message lambda runs only after the level check passes, so filtered calls never build
        // their text; when a throwable is given, its stack trace is appended after a newline.
        LogUtils.printMessage(
            tag, level, maybeOf(e)
                .map { m -> message.invoke() + "\n" + LogUtils.stackTraceOf(m) }.getOrElse(message))
    }

    fun setMinLevel(minLevel: Int) {
        AndroidLogger.minLevel = minLevel
    }
}
