/*
 * Holds a time update event with the time kept as text.
 */
package com.dailymotion.player.android.sdk.ads.omid

internal class TimeUpdateEvent(payload: String, val time: String?) : OmidEvent()
