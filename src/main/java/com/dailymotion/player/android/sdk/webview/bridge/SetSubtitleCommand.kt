/*
 * Asks the player for a subtitle, sent as a quoted value; null is accepted.
 */
package com.dailymotion.player.android.sdk.webview.bridge

internal class SetSubtitleCommand(
    wantedSubtitle: String?
) : BridgeCommand(name = "subtitle", target = CommandTarget.VALUE, value = wantedSubtitle)
