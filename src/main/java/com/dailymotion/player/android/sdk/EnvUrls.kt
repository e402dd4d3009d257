package com.dailymotion.player.android.sdk

/**
 * The environments that the player page is loaded from.
 */
internal object EnvUrls {
    /**
     * Keeps GeoConfig's own values and overrides none of them.
     */
    val DEFAULT: GeoConfig = object : GeoConfig() {}
}
