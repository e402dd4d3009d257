package com.dailymotion.player.android.sdk.ads.utils

/**
 * Marks the ads module's API that only the player SDK uses.
 */
@MustBeDocumented
annotation class AdsInternal
