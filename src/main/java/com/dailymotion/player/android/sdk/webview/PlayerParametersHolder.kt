/*
 * Holds one PlayerParameters instance in a single read-only property.
 */
package com.dailymotion.player.android.sdk.webview

import com.dailymotion.player.android.sdk.PlayerParameters

internal class PlayerParametersHolder(val playerParameters: PlayerParameters)
