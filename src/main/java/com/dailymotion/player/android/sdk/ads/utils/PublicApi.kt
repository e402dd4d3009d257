package com.dailymotion.player.android.sdk.ads.utils

/**
 * Marks the ads module's public API.
 */
@MustBeDocumented
annotation class PublicApi
