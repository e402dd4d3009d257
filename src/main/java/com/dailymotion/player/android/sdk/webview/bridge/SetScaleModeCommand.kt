/*
 * Asks the player for a scale mode, sending the wanted mode as a quoted value.
 */
package com.dailymotion.player.android.sdk.webview.bridge

internal class SetScaleModeCommand(wantedScaleMode: String) :
    BridgeCommand(
        name = "scaleMode",
        target = CommandTarget.VALUE,
        value = wantedScaleMode
    )
