package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.utils.PublicApi

/**
 * Defines how the video content should be scaled within the player's view.
 *
 * This sealed class provides a type-safe way to specify the content scale mode,
 * ensuring that only valid modes can be used.
 */
@PublicApi
public sealed class ScaleMode(public val stringValue: String) {

    /**
     * Fit the video inside the player view.
     */
    @PublicApi
    public object Fit : ScaleMode("fit")

    /**
     * Fill the player view.
     */
    @PublicApi
    public object Fill : ScaleMode("fill")

    /**
     * Fill the player view, aligned on top.
     */
    @PublicApi
    public object FillTop : ScaleMode("fillTop")

    /**
     * Fill the player view, aligned on left.
     */
    @PublicApi
    public object FillLeft : ScaleMode("fillLeft")

    /**
     * Fill the player view, aligned on right.
     */
    @PublicApi
    public object FillRight : ScaleMode("fillRight")

    /**
     * Fill the player view, aligned on bottom.
     */
    @PublicApi
    public object FillBottom : ScaleMode("fillBottom")
}
