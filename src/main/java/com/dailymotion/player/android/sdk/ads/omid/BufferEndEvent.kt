package com.dailymotion.player.android.sdk.ads.omid

/**
 * Sent when the ad finishes buffering. It carries only the event payload.
 */
internal class BufferEndEvent(payload: String) : OmidEvent()
