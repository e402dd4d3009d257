/*
 * Asks the player for a quality, sending the wanted quality as a quoted value.
 */
package com.dailymotion.player.android.sdk.webview.bridge

internal class SetQualityCommand(wantedQuality: String) :
    BridgeCommand(name = "quality", target = CommandTarget.VALUE, value = wantedQuality)
