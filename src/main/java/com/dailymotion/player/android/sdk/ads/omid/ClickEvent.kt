package com.dailymotion.player.android.sdk.ads.omid

/**
 * Sent when the user clicks the ad. It carries only the event payload.
 */
internal class ClickEvent(payload: String) : OmidEvent()
