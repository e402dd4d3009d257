package com.dailymotion.player.android.sdk.ads;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static final int videoView = 2131362241;
        public static final int progressBar = 2131362125;
        public static final int adControlsView = 2131361860;
        public static final int playPauseButton = 2131362121;
        public static final int adPodTextView = 2131361861;
        public static final int countdownTextView = 2131361931;
        public static final int toggleMuteButton = 2131362229;
        public static final int toggleFullscreenButton = 2131362228;
    }

    public static final class layout {
        private layout() {}

        public static final int dm_sdk_ads_container_view = 2131558434;
        public static final int dm_sdk_ads_controls_view = 2131558435;
    }

    public static final class dimen {
        private dimen() {}

        public static final int dm_sdk_ads_controls_fullscreen_button_size = 2131165279;
        public static final int dm_sdk_ads_controls_play_pause_button_size = 2131165280;
        public static final int dm_sdk_ads_controls_text_size = 2131165281;
        public static final int dm_sdk_ads_controls_volume_button_size = 2131165282;
    }

    public static final class raw {
        private raw() {}

        public static final int omsdk_v1 = 2131755011;
        public static final int license = 2131755010;
    }

    public static final class string {
        private string() {}

        public static final int dm_sdk_ads_toggle_play_pause_button = 2131820610;
        public static final int dm_sdk_ads_toggle_mute_unmute_button = 2131820609;
        public static final int dm_sdk_ads_toggle_fullscreen_enter_exit_button = 2131820608;
        public static final int dm_sdk_ads_countdown_text_format = 2131820606;
        public static final int dm_sdk_ads_pod_text_format = 2131820607;
    }

    public static final class drawable {
        private drawable() {}

        public static final int dm_sdk_ads_background_progress_bar = 2131230830;
        public static final int dm_sdk_ads_ic_volume = 2131230835;
        public static final int dm_sdk_ads_ic_fullscreen_enter = 2131230831;
        public static final int dm_sdk_ads_ic_fullscreen_exit = 2131230832;
        public static final int dm_sdk_ads_ic_pause = 2131230833;
        public static final int dm_sdk_ads_background_controls_gradient = 2131230829;
        public static final int dm_sdk_ads_ic_play = 2131230834;
        public static final int dm_sdk_ads_ic_volume_muted = 2131230836;
    }

    public static final class color {
        private color() {}

        public static final int dm_sdk_ads_controls_button_tint = 2131099714;
        public static final int dm_sdk_ads_controls_text_color = 2131099715;
    }
}
