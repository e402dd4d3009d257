/*
 * Holds an ad start event carrying the ad duration as a float.
 */
package com.dailymotion.player.android.sdk.ads.omid

internal class AdStartEvent(payload: String, val adDuration: Float) : OmidEvent()
