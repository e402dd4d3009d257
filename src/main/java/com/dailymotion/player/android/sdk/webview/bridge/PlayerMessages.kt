package com.dailymotion.player.android.sdk.webview.bridge

// The player commands that the SDK sends to the web player; their names are the page's.
internal class MuteMessage : BridgeCommand("mute")

internal class UnmuteMessage : BridgeCommand("unmute")

internal class PauseMessage : BridgeCommand("pause")

/**
 * Resume is sent as the page's "play" command, not a "resume" one.
 */
internal class ResumeMessage : BridgeCommand("play")

/**
 * The position goes unquoted as the data argument, per CommandTarget.DATA.
 */
internal class SeekMessage(position: Long) : BridgeCommand("seek", CommandTarget.DATA, data = position)

internal class SetLoopMessage(loop: Boolean) : BridgeCommand("loop", CommandTarget.DATA, data = loop)

/** Tells the page that the app toggled fullscreen. */
internal class ToggleFlagMessage : BridgeCommand("notifyFullscreenChanged")

/** Asks the page to report its state as a player_state event. */
internal class RegisterPlayerStateMessage : BridgeCommand("getState")
