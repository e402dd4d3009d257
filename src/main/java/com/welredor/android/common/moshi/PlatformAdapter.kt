package com.welredor.android.common.moshi

import app.platform.Platform
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** A platform is written as its name in the X-Platform form, e.g. "android". */
object PlatformAdapter {
    @Suppress("UNUSED")
    @ToJson
    fun toJson(platform: Platform): String = platform.asString()

    /**
     * A name that matches no platform throws NoSuchElementException from first.
     */
    @Suppress("UNUSED")
    @FromJson
    fun fromJson(text: String): Platform = Platform.values().first { it.asString() == text }
}
