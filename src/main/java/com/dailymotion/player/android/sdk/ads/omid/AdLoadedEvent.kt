/*
 * Holds an ad loaded event with position, skip offset and autoplay flag.
 */
package com.dailymotion.player.android.sdk.ads.omid

internal class AdLoadedEvent(
    payload: String,
    val position: String?,
    val skipOffset: Float,
    val autoplay: Boolean
) : OmidEvent()
