/*
 * Holds an ad end event with its reason and error text.
 */
package com.dailymotion.player.android.sdk.ads.omid

internal class AdEndEvent(payload: String, val reason: String?, val error: String?) : OmidEvent()
