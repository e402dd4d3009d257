/*
 * Connects the ad control buttons to the ad container and the player: play and pause drive the
 * container directly, mute toggles go to the optional player action callback, and fullscreen
 * toggles first record the ad's playback position on the ad player, then ask the container to
 * switch modes.
 */
package com.dailymotion.player.android.sdk.ads.ima;

import android.widget.VideoView;
import com.dailymotion.player.android.sdk.ads.AdsLogger;

public final class AdControlsCallback implements AdControlsView.Callback {

    public final AdContainerView adContainerView;
    public final ImaManager.PlayerActionCallback playerActionCallback;

    public AdControlsCallback(AdContainerView adContainerView, ImaManager.PlayerActionCallback playerActionCallback) {
        this.adContainerView = adContainerView;
        this.playerActionCallback = playerActionCallback;
    }

    @Override
    public void onPlayButtonClick() {
        adContainerView.resume();
    }

    @Override
    public void onPauseButtonClick() {
        adContainerView.pause();
    }

    /**
     * A click while the button is in its muted state asks the player to unmute. With no action
     * callback, the click does nothing.
     */
    @Override
    public void onMutedButtonClick() {
        if (playerActionCallback != null) {
            playerActionCallback.unMute();
        }
    }

    /**
     * This is the reverse of the muted case: a click while unmuted asks the player to mute.
     */
    @Override
    public void onUnMuteButtonClick() {
        if (playerActionCallback != null) {
            playerActionCallback.mute();
        }
    }

    @Override
    public void onFullscreenEnterButtonClick() {
        // The position is stored only when both the ad player and its video view exist. Otherwise
        // the container still switches mode, but nothing is recorded.
        ImaAdPlayer adPlayer = adContainerView.getVideoAdPlayerAdapter();

        if (adPlayer != null) {
            VideoView videoView = adPlayer.videoView;
            if (videoView != null) {
                adPlayer.savedPosition = videoView.getCurrentPosition();
                AdsLogger.INSTANCE.logImaAction("savedAdPosition=" + adPlayer.savedPosition);
            }
        }

        adContainerView.enterFullscreen();
    }

    @Override
    public void onFullscreenExitButtonClick() {
        // Same capture as on entering fullscreen, so the position is stored before the layout
        // changes in either direction.
        ImaAdPlayer adPlayer = adContainerView.getVideoAdPlayerAdapter();

        if (adPlayer != null) {
            VideoView videoView = adPlayer.videoView;
            if (videoView != null) {
                adPlayer.savedPosition = videoView.getCurrentPosition();
                AdsLogger.INSTANCE.logImaAction("savedAdPosition=" + adPlayer.savedPosition);
            }
        }

        adContainerView.exitFullscreen();
    }
}
