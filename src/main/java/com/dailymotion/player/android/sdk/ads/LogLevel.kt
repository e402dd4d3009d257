/*
 * Each log level is a singleton object; AdsLogger checks set membership, where None or an empty
 * set silences everything and All enables every level.
 */
package com.dailymotion.player.android.sdk.ads

import com.dailymotion.player.android.sdk.ads.utils.AdsInternal

@AdsInternal
sealed class LogLevel {
    @AdsInternal
    object None : LogLevel()

    @AdsInternal
    object Debug : LogLevel()

    @AdsInternal
    object Info : LogLevel()

    @AdsInternal
    object Warning : LogLevel()

    @AdsInternal
    object Error : LogLevel()

    @AdsInternal
    object All : LogLevel()
}
