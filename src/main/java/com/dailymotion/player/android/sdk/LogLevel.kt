/*
 * Sealed set of singleton log levels that callers pass to Dailymotion.setLogLevel, which hands
 * them to the Logger as a set.
 */
package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.utils.PublicApi

@PublicApi
sealed class LogLevel {
    @PublicApi
    object None : LogLevel()

    @PublicApi
    object Error : LogLevel()

    @PublicApi
    object Warning : LogLevel()

    @PublicApi
    object Debug : LogLevel()

    @PublicApi
    object Info : LogLevel()

    @PublicApi
    object All : LogLevel()
}
