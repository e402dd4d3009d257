/*
 * Hosts a Dailymotion player inside a Flutter platform view. Construction wires the method
 * channel's three callbacks and starts observing the activity lifecycle. The player exists only
 * after createPlayer's setup succeeds, so loads and config changes made before that are dropped
 * because playerView is null. The class serves as its own player, video and ad listener, and every
 * event goes through send, which builds a map with an event key plus the non-null values. dispose
 * stops the lifecycle observation, disposes the channel and empties the container.
 */
package com.asiaone.asiaone_dailymotion

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.dailymotion.plugin.DailymotionPlayerMethodChannel
import com.dailymotion.player.android.sdk.Dailymotion
import com.dailymotion.player.android.sdk.PlayerParameters
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener
import com.dailymotion.player.android.sdk.webview.error.PlayerError
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * One player view: its channel creates the player, loads videos and sets its custom config; the
 * player's, video's and ad's events go to Dart as onEvent maps. The player pauses and resumes with
 * the activity, and its fullscreen dialog shows in the activity.
 */
class DailymotionPlayerViewController(
    private val context: Context,
    viewId: Int,
    args: Map<String, Any>?,
    messenger: BinaryMessenger,
    getLifecycle: () -> Lifecycle?,
    private val getActivity: () -> FragmentActivity?,
) : PlatformView, DefaultLifecycleObserver, PlayerListener, VideoListener, AdListener {
    /**
     * The container is the platform view from the start, so Flutter has a view before any player
     * exists; the player is added into it once setup succeeds.
     */
    private val container = FrameLayout(context)
    /**
     * The channel name carries the view id, so each player view talks on its own channel.
     */
    private val channel = DailymotionPlayerMethodChannel(
        context,
        MethodChannel(messenger, "plugins.asiaone.com/asiaone_dailymotion/dailymotion_player_view_$viewId"),
    )
    /**
     * The lifecycle is read only once, at construction; when it is null, the player is never
     * paused or resumed with the activity.
     */
    private val lifecycle = getLifecycle()
    private var playerView: PlayerView? = null

    init {
        channel.createPlayerCallback = ::createPlayer
        channel.loadCallback = { playerView?.loadContent(video = it) }
        channel.customConfigCallback = { playerView?.setCustomConfig(it) }
        lifecycle?.addObserver(this)
    }

    /**
     * onSuccess and onError come from the channel and report the outcome of this one creation.
     */
    private fun createPlayer(
        playerId: String,
        customConfig: Map<String, String>?,
        onSuccess: () -> Unit,
        onError: (PlayerError) -> Unit,
    ) {
        // A blank id fails at once through onError, without asking the SDK.
        if (playerId.isBlank()) return onError(PlayerError(null, "The player id is empty", null))
        Dailymotion.createPlayer(
            context,
            playerId,
            playerParameters = PlayerParameters(customConfig = customConfig),
            listener = this,
            videoListener = this,
            adListener = this,
            playerSetupListener = object : Dailymotion.PlayerSetupListener {
                override fun onPlayerSetupSuccess(playerView: PlayerView) {
                    // Old views are removed first, so a second successful setup replaces the
                    // player instead of stacking another one.
                    container.removeAllViews()
                    container.addView(playerView, MATCH_PARENT, MATCH_PARENT)
                    // The view is kept only after it is shown, so load and config calls always
                    // reach a player that sits in the container.
                    this@DailymotionPlayerViewController.playerView = playerView
                    onSuccess()
                }

                override fun onPlayerSetupFailed(playerError: PlayerError) = onError(playerError)
            },
        )
    }

    override fun getView(): View = container

    /**
     * The observer is removed first, so a later lifecycle event cannot play the released player.
     * The player is then paused and its reference dropped, so later channel callbacks find no
     * player.
     */
    override fun dispose() {
        lifecycle?.removeObserver(this)
        channel.dispose()
        playerView?.pause()
        container.removeAllViews()
        playerView = null
    }

    /**
     * Playback follows the activity: onResume plays even a video the user had paused, since no
     * paused state is kept.
     */
    override fun onPause(owner: LifecycleOwner) {
        playerView?.pause()
    }

    override fun onResume(owner: LifecycleOwner) {
        playerView?.play()
    }

    /**
     * Null values are left out of the map instead of being sent as null, so an event carries only
     * the keys that have a value. For example, onAdStart with a null position sends only event and
     * skippable.
     */
    private fun send(event: String, vararg values: Pair<String, Any?>) {
        val map = hashMapOf<String, Any>("event" to event)
        values.forEach { (key, value) -> if (value != null) map[key] = value }
        channel.sendEvent(map)
    }

    override fun onPlayerError(playerView: PlayerView, error: PlayerError) =
        send("onPlayerError", "code" to error.code, "message" to error.message, "details" to error.details)
    override fun onPlayerEnd(playerView: PlayerView) = send("onPlayerEnd")
    override fun onPlayerStart(playerView: PlayerView) = send("onPlayerStart")
    override fun onPlayerCriticalPathReady(playerView: PlayerView) = send("onPlayerCriticalPathReady")
    /**
     * Only the permission's reason is sent to Dart.
     */
    override fun onPlayerPlaybackPermission(playerView: PlayerView, playbackPermission: PlayerEvent.PlaybackPermission) =
        send("onPlayerPlaybackPermission", "reason" to playbackPermission.reason)
    override fun onPlayerScaleModeChange(playerView: PlayerView, scaleMode: String) = send("onPlayerScaleModeChange", "scaleMode" to scaleMode)
    override fun onPlayerVolumeChange(playerView: PlayerView, volume: Double, muted: Boolean) =
        send("onPlayerVolumeChange", "volume" to volume, "muted" to muted)
    /**
     * The video id and title go to Dart, and a null title is dropped.
     */
    override fun onPlayerVideoChange(playerView: PlayerView, videoChange: PlayerEvent.VideoChange) =
        send("onPlayerVideoChange", "videoId" to videoChange.videoId, "videoTitle" to videoChange.videoTitle)

    /**
     * The SDK's view is told of the change before Dart hears of the exit.
     */
    override fun onFullscreenExit(playerView: PlayerView) {
        playerView.notifyFullscreenChanged()
        send("onFullscreenExit")
    }

    /**
     * Without an activity, the dialog is not shown and the player is not told, but Dart still
     * receives onFullscreenRequested.
     */
    override fun onFullscreenRequested(playerDialogFragment: DialogFragment) {
        getActivity()?.let {
            playerDialogFragment.show(it.supportFragmentManager, "fullscreen")
            playerView?.notifyFullscreenChanged()
        }
        send("onFullscreenRequested")
    }

    override fun onVideoBuffering(playerView: PlayerView) = send("onVideoBuffering")
    override fun onVideoEnd(playerView: PlayerView) = send("onVideoEnd")
    override fun onVideoPause(playerView: PlayerView) = send("onVideoPause")
    override fun onVideoPlay(playerView: PlayerView) = send("onVideoPlay")
    override fun onVideoPlaying(playerView: PlayerView) = send("onVideoPlaying")
    override fun onVideoStart(playerView: PlayerView) = send("onVideoStart")
    /**
     * Times, durations and progress are passed on as the SDK gives them, as doubles.
     */
    override fun onVideoDurationChange(playerView: PlayerView, duration: Double) = send("onVideoDurationChange", "duration" to duration)
    override fun onVideoProgress(playerView: PlayerView, progress: Double) = send("onVideoProgress", "progress" to progress)
    override fun onVideoQualitiesReady(playerView: PlayerView, qualities: List<String>) = send("onVideoQualitiesReady", "qualities" to qualities)
    override fun onVideoQualityChange(playerView: PlayerView, quality: String) = send("onVideoQualityChange", "quality" to quality)
    override fun onVideoSeekEnd(playerView: PlayerView, time: Double) = send("onVideoSeekEnd", "time" to time)
    override fun onVideoSeekStart(playerView: PlayerView, time: Double) = send("onVideoSeekStart", "time" to time)
    override fun onVideoSubtitlesChange(playerView: PlayerView, subtitle: String) = send("onVideoSubtitlesChange", "subtitle" to subtitle)
    override fun onVideoSubtitlesReady(playerView: PlayerView, subtitles: List<String>) = send("onVideoSubtitlesReady", "subtitles" to subtitles)
    override fun onVideoTimeChange(playerView: PlayerView, time: Double) = send("onVideoTimeChange", "time" to time)

    /**
     * Ad events without arguments send a map that holds only the event name.
     */
    override fun onAdClick(playerView: PlayerView) = send("onAdClick")
    override fun onAdCompanionsReady(playerView: PlayerView) = send("onAdCompanionsReady")
    override fun onAdImpression(playerView: PlayerView) = send("onAdImpression")
    override fun onAdPause(playerView: PlayerView) = send("onAdPause")
    override fun onAdPlay(playerView: PlayerView) = send("onAdPlay")
    override fun onAdDurationChange(playerView: PlayerView, duration: Double) = send("onAdDurationChange", "duration" to duration)
    override fun onAdEnd(playerView: PlayerView, adEnd: PlayerEvent.AdEnd) = send("onAdEnd", "reason" to adEnd.reason, "error" to adEnd.error)
    override fun onAdLoaded(playerView: PlayerView, adLoaded: PlayerEvent.AdLoaded) =
        send("onAdLoaded", "position" to adLoaded.position, "skipOffset" to adLoaded.skipOffset, "autoplay" to adLoaded.autoplay)
    override fun onAdStart(playerView: PlayerView, position: String?, skippable: Boolean) =
        send("onAdStart", "position" to position, "skippable" to skippable)
    override fun onAdTimeChange(playerView: PlayerView, time: Double) = send("onAdTimeChange", "time" to time)
}
