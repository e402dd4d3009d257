package com.dailymotion.player.android.sdk.ads.omid

/**
 * Sent when the ad pauses. It carries only the event payload.
 */
internal class PauseEvent(payload: String) : OmidEvent()
