package com.dailymotion.player.android.sdk.webview

import android.content.Context
import com.dailymotion.player.android.sdk.R

/** The kind of device the app runs on, as the web player names it. */
internal enum class AppType(val value: String) {
    PHONE("phone"),
    TABLET("tablet"),
}

internal object AppTypeDetector {
    /**
     * The flag is picked by resource qualifiers, so the answer follows the device's configuration.
     */
    fun detect(context: Context): AppType =
        if (context.resources.getBoolean(R.bool.dm_sdk_player_android_sdk_is_tablet_device)) AppType.TABLET else AppType.PHONE
}
