package com.dailymotion.player.android.sdk.utils

/**
 * Marks the player SDK's public API.
 */
@MustBeDocumented
annotation class PublicApi
