package com.dailymotion.player.android.sdk.webview.error

import com.dailymotion.player.android.sdk.utils.PublicApi

/**
 * An error of the player: its code, a message and details.
 */
@PublicApi
data class PlayerError(val code: String?, val message: String?, val details: String?)
