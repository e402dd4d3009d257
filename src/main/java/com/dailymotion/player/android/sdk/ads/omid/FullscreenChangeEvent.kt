/*
 * Holds a fullscreen change event with the new fullscreen state.
 */
package com.dailymotion.player.android.sdk.ads.omid

internal class FullscreenChangeEvent(payload: String, val fullscreen: Boolean) : OmidEvent()
