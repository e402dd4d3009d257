package com.dailymotion.player.android.sdk.ads.omid

/**
 * Sent when the ad starts buffering. It carries only the event payload.
 */
internal class BufferStartEvent(payload: String) : OmidEvent()
