package com.dailymotion.player.android.sdk.ads

import android.util.Log

internal object AdsLogger {
    /**
     * A tag used to distinguish logs from this library.
     */
    private const val TAG: String = "dm_android_sdk_ads"

    /**
     * The levels of logs to display. Default value is Error + Warning.
     */
    private val logLevels: MutableSet<LogLevel> = mutableSetOf(LogLevel.Error, LogLevel.Warning)

    fun logError(message: String, tag: String = TAG) {
        // None wins over every other level in the set, and an empty set also means nothing is
        // logged.
        if (logLevels.contains(LogLevel.None) || logLevels.isEmpty()) return
        if (logLevels.contains(LogLevel.All) || logLevels.contains(LogLevel.Error)) {
            // Only error logging reaches logcat; Warning and Info levels have no emitting method
            // here.
            Log.e(tag, message)
        }
    }

    /**
     * Debug-level logging; nothing is emitted.
     */
    @Suppress("UNUSED_PARAMETER")
    fun logDebug(message: String, tag: String = TAG) {
    }

    fun logImaAction(message: String) {
        logDebug("imaAction: $message")
    }

    fun logOmidAction(message: String) {
        logDebug("omidAction: $message")
    }

    /**
     * Replaces the whole set rather than merging, so earlier levels are dropped.
     */
    fun setLogLevels(levelSet: Set<LogLevel>) {
        logLevels.clear()
        logLevels.addAll(levelSet)
    }
}
