/*
 * Holds a volume change event with the new muted state.
 */
package com.dailymotion.player.android.sdk.ads.omid

internal class VolumeChangeEvent(payload: String, val muted: Boolean) : OmidEvent()
