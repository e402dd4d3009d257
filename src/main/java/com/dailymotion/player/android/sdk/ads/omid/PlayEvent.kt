package com.dailymotion.player.android.sdk.ads.omid

/**
 * Sent when ad playback starts or resumes. It carries only the event payload.
 */
internal class PlayEvent(payload: String) : OmidEvent()
