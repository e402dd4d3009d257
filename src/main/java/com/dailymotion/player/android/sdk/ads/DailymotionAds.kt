package com.dailymotion.player.android.sdk.ads

import android.content.Context

import com.dailymotion.player.android.sdk.ads.gms.AdvertisingInfoFetcher
import com.dailymotion.player.android.sdk.ads.utils.AdsInternal

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

/**
 * This object provides methods to get information on external ad libraries.
 */
@AdsInternal
object DailymotionAds {
    /**
     * The current AAID value, if any.
     */
    private var advertisingId: String? = null

    /**
     * The current isLimitAdTrackingEnabled value, if any.
     */
    private var isLimitAdTrackingEnabled: Boolean? = null

    /**
     * The current version of this artifact.
     */
    fun version(): String = "1.0.6 (12)"

    /**
     * Always returns true.
     */
    fun isAvailable(): Boolean = true

    /**
     * The version of the `com.google.ads.interactivemedia.v3:interactivemedia` SDK.
     */
    fun imaVersion(): String = "3.29.0"

    /**
     * Returns true if IMA SDK is available in the application's build configuration, false otherwise.
     */
    fun isImaAvailable(): Boolean = try {
        // Any call into the IMA class is enough to probe for it; if the class is absent from the
        // build, the JVM throws NoClassDefFoundError here instead of at startup.
        ImaSdkFactory.getInstance()
        true
    } catch (e: NoClassDefFoundError) {
        false
    }

    /**
     * Always returns true.
     */
    fun isOmidAvailable(): Boolean = true

    /**
     * Null until fetchAdvertisingInfo has run and retrieved a value; also null when retrieval
     * failed.
     */
    fun advertisingId(): String? = advertisingId

    /**
     * Null until fetchAdvertisingInfo has run and retrieved a value; also null when retrieval
     * failed.
     */
    fun isLimitAdTrackingEnabled(): Boolean? = isLimitAdTrackingEnabled

    internal fun setAdvertisingId(advertisingId: String?) {
        this.advertisingId = advertisingId
    }

    internal fun setIsLimitAdTrackingEnabled(isLimitAdTrackingEnabled: Boolean?) {
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled
    }

    /**
     * A new fetcher is created per call, so its cache and mutex do not carry over between calls;
     * each call may query again.
     */
    suspend fun fetchAdvertisingInfo(context: Context) {
        // The application context is passed so the fetch never holds on to an activity.
        AdvertisingInfoFetcher().fetch(context.applicationContext)
    }

    /**
     * Allows specifying which logs to display in the console. Default values are Error and Warning.
     */
    fun setLogLevel(vararg levelArgs: LogLevel) {
        // Duplicates collapse in the set; calling with no arguments leaves an empty set, which
        // silences all logs.
        AdsLogger.setLogLevels(levelArgs.toSet())
    }
}
