/*
 * Draws the ad overlay controls: a play/pause button, a mute button and a fullscreen button, plus
 * countdown, ad pod and progress displays. Three boolean flags hold each button's current mode.
 * The initialize call and every show method set a flag and then redraw that button's icon from it,
 * and the click listeners read the same flags to choose which Callback method to fire. Call
 * initialize once after construction to supply the callback and the starting modes, then push
 * timing data through setCountdownText, setProgress and setAdPod.
 */
package com.dailymotion.player.android.sdk.ads.ima

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dailymotion.player.android.sdk.ads.R
import com.dailymotion.player.android.sdk.ads.utils.AdsInternal
import java.util.concurrent.TimeUnit

@AdsInternal
class AdControlsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    /**
     * Null until initialize runs, so clicks before then reach no listener.
     */
    private var callback: Callback? = null
    /**
     * True pairs the play icon with onPlayButtonClick; false pairs the pause icon with
     * onPauseButtonClick.
     */
    private var isPlayButton = false
    /**
     * True pairs the enter-fullscreen icon with onFullscreenEnterButtonClick; false pairs the exit
     * icon with onFullscreenExitButtonClick.
     */
    private var isFullscreenButton = false
    /**
     * True pairs the muted icon with onMutedButtonClick; false pairs the volume icon with
     * onUnMuteButtonClick.
     */
    private var isMutedButton = false

    var playPauseButton: ImageButton? = null

    var toggleSoundButton: ImageButton? = null

    var toggleFullscreenButton: ImageButton? = null

    var countdownTextView: TextView? = null

    var adPodTextView: TextView? = null

    var progressBar: ProgressBar? = null

    init {
        // The layout must be attached to this view before initializeLayout runs, because its
        // findViewById lookups search this view's children.
        LayoutInflater.from(context).inflate(R.layout.dm_sdk_ads_controls_view, this, true)

        setBackgroundColor(Color.TRANSPARENT)

        initializeLayout()
    }

    private fun initializeLayout() {
        playPauseButton = findViewById(R.id.playPauseButton)
        // The flag is read when the click happens, not when the listener is set, so the reported
        // action follows the latest mode.
        playPauseButton?.setOnClickListener {
            if (isPlayButton) {
                callback?.onPlayButtonClick()
            } else {
                callback?.onPauseButtonClick()
            }
        }

        toggleSoundButton = findViewById(R.id.toggleMuteButton)
        toggleSoundButton?.setOnClickListener {
            if (isMutedButton) {
                callback?.onMutedButtonClick()
            } else {
                callback?.onUnMuteButtonClick()
            }
        }

        toggleFullscreenButton = findViewById(R.id.toggleFullscreenButton)
        toggleFullscreenButton?.setOnClickListener {
            if (isFullscreenButton) {
                callback?.onFullscreenEnterButtonClick()
            } else {
                callback?.onFullscreenExitButtonClick()
            }
        }

        countdownTextView = findViewById(R.id.countdownTextView)
        adPodTextView = findViewById(R.id.adPodTextView)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setEnterFullscreenButton() {
        toggleFullscreenButton?.setImageResource(R.drawable.dm_sdk_ads_ic_fullscreen_enter)
    }

    private fun setExitFullscreenButton() {
        toggleFullscreenButton?.setImageResource(R.drawable.dm_sdk_ads_ic_fullscreen_exit)
    }

    private fun setMutedButton() {
        toggleSoundButton?.setImageResource(R.drawable.dm_sdk_ads_ic_volume_muted)
    }

    private fun setPauseButton() {
        playPauseButton?.setImageResource(R.drawable.dm_sdk_ads_ic_pause)
    }

    private fun setPlayButton() {
        playPauseButton?.setImageResource(R.drawable.dm_sdk_ads_ic_play)
    }

    private fun setUnmuteButton() {
        toggleSoundButton?.setImageResource(R.drawable.dm_sdk_ads_ic_volume)
    }

    private fun updatePlayPauseButtonView() {
        if (isPlayButton) {
            setPlayButton()
        } else {
            setPauseButton()
        }
    }

    private fun updateToggleFullscreenView() {
        if (isFullscreenButton) {
            setEnterFullscreenButton()
        } else {
            setExitFullscreenButton()
        }
    }

    private fun updateToggleSoundButtonView() {
        if (isMutedButton) {
            setMutedButton()
        } else {
            setUnmuteButton()
        }
    }

    fun initialize(isPlayButton: Boolean,
                   isMutedButton: Boolean,
                   isFullscreenButton: Boolean,
                   callback: Callback) {
        // Each flag is assigned before its update call because the update methods read the field,
        // not the parameter.
        this.callback = callback
        this.isPlayButton = isPlayButton
        updatePlayPauseButtonView()

        this.isMutedButton = isMutedButton
        updateToggleSoundButtonView()

        this.isFullscreenButton = isFullscreenButton
        updateToggleFullscreenView()
    }

    fun setAdPod(adPodPosition: Int, adPodCount: Int) {
        adPodTextView?.text = context.getString(
                R.string.dm_sdk_ads_pod_text_format, adPodPosition, adPodCount)
    }

    fun setCountdownText(elapsedTimeMs: Long, totalTimeMs: Long) {
        // Both values are cut to whole seconds before subtracting. For example, 5300 ms elapsed
        // and 75000 ms total give 75 - 5 = 70 s, split into 1 minute and 10 seconds and shown as
        // 01 and 10.
        val elapsedTimeSecond = TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMs)
        val totalTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(totalTimeMs)
        val remainingTimeSeconds = totalTimeSeconds - elapsedTimeSecond
        val minutes = remainingTimeSeconds / 60
        val seconds = remainingTimeSeconds % 60

        countdownTextView?.let {
            val minutesText = String.format("%02d", minutes)
            val secondsText = String.format("%02d", seconds)
            it.text = context.getString(
                    R.string.dm_sdk_ads_countdown_text_format, minutesText, secondsText)
        }
    }

    fun setProgress(progress: Int, max: Int) {
        // Max is set first so that the new progress is not clamped against the previous maximum.
        progressBar?.max = max
        progressBar?.progress = progress
    }

    /**
     * The show methods change a mode after initialize, and each one keeps its flag and its icon in
     * step.
     */
    fun showEnterFullscreenButton() {
        isFullscreenButton = true
        updateToggleFullscreenView()
    }

    fun showExitFullscreenButton() {
        isFullscreenButton = false
        updateToggleFullscreenView()
    }

    fun showMutedButton() {
        isMutedButton = true
        updateToggleSoundButtonView()
    }

    fun showPauseButton() {
        isPlayButton = false
        updatePlayPauseButtonView()
    }

    fun showPlayButton() {
        isPlayButton = true
        updatePlayPauseButtonView()
    }

    fun showUnMuteButton() {
        isMutedButton = false
        updateToggleSoundButtonView()
    }

    @AdsInternal
    interface Callback {
        /**
         * Each method matches one button mode, chosen by the flag that the click listener reads at
         * the time of the click.
         */
        fun onFullscreenEnterButtonClick()
        fun onFullscreenExitButtonClick()
        fun onMutedButtonClick()
        fun onPauseButtonClick()
        fun onPlayButtonClick()
        fun onUnMuteButtonClick()
    }
}
