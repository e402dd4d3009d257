package com.dailymotion.player.android.sdk

import android.util.Log

/**
 * Internal logging utility for the Dailymotion Player SDK.
 *
 * This logger uses Android's Log API. Error messages are emitted when allowed by
 * [enabledLevels]; debug messages are not emitted.
 */
internal object Logger {
    // Log levels enabled by default.
    var enabledLevels: Set<LogLevel> = setOf(LogLevel.Error, LogLevel.Warning)
        private set

    fun setEnabledLevel(levels: Set<LogLevel>) {
        enabledLevels = levels
    }

    /**
     * Intentionally empty: debug output is dropped whatever enabledLevels holds.
     */
    fun logDebug(message: String) {
        // Debug messages are not written to the log.
    }

    fun warning(message: String) {
        if (LogLevel.None in enabledLevels || (LogLevel.Warning !in enabledLevels && LogLevel.All !in enabledLevels)) return
        Log.w("dm_android_sdk", message)
    }

    /**
     * With the default set {Error, Warning}, this check passes and the message is logged.
     */
    fun logError(message: String) {
        // Check whether error logging is explicitly enabled in the allow-list
        val enabled =
            enabledLevels
                .let { levels ->
                    if (levels.isEmpty() || levels.contains(LogLevel.None)) return@let false
                    // None or an empty set wins over All, because that check runs first.
                    if (levels.contains(LogLevel.All)) return@let true
                    // Warning alone does not enable error output; Error or All must be present.
                    levels.contains(LogLevel.Error)
                }

        // If error logging is not enabled, return early to avoid unnecessary work.
        if (!enabled) return

        // Emit an error-level message.
        Log.e("dm_android_sdk", message)
    }
}
