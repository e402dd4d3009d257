package com.dailymotion.player.android.sdk.ima

import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.ads.ima.AdContainerView
import com.dailymotion.player.android.sdk.ads.ima.ImaManager
import com.dailymotion.player.android.sdk.webview.bridge.CommandSender
import java.lang.ref.WeakReference

/**
 * The player's side of its IMA ads: the ad container, the player view and the command sender, and
 * whether an ad is playing (isActive).
 */
internal class ImaWrapper(
    private val enabled: Boolean,
    private val imaManager: ImaManager,
    playerView: PlayerView,
    val commandSender: CommandSender,
) {
    /**
     * Weak, so the wrapper does not keep the player view alive; readers must handle null.
     */
    @JvmField
    val playerViewRef = WeakReference(playerView)
    /**
     * Empty until a container is set.
     */
    var adContainerViewRef: WeakReference<AdContainerView> = WeakReference(null)
    var isActive = false

    fun isEnabled() = enabled

    fun getImaManager() = imaManager
}
