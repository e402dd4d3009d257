/*
 * Looks up the device advertising ID and limit-ad-tracking flag on the IO dispatcher, caches the
 * result in this fetcher instance, and copies both values into DailymotionAds. A mutex serialises
 * concurrent fetch calls.
 */
package com.dailymotion.player.android.sdk.ads.gms

import android.content.Context

import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.dailymotion.player.android.sdk.ads.DailymotionAds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdvertisingInfoFetcher {
    private val mutex = Mutex()
    private var advertisingInfo: AdvertisingIdClient.Info? = null

    suspend fun fetch(context: Context): AdvertisingIdClient.Info? = mutex.withLock {
        // Runs a new lookup when nothing is cached or the cached ID is null or blank; a non-blank
        // ID is returned from the cache as it is.
        if (advertisingInfo?.id.isNullOrBlank()) {
            advertisingInfo = withContext(Dispatchers.IO) {
                try {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (error: Exception) {
                    AdsLogger.logError("Exception caught while retrieving AAID: ${error.localizedMessage}")
                    null
                }
            }

            // The ID is stored even when it is null, which clears any earlier value.
            advertisingInfo?.id.also { advertisingId ->
                AdsLogger.logDebug("Retrieved AAID=$advertisingId")
                DailymotionAds.setAdvertisingId(advertisingId)
            }

            advertisingInfo?.isLimitAdTrackingEnabled.also { isLimitAdTracking ->
                AdsLogger.logDebug("Retrieved isLimitAdTrackingEnabled=$isLimitAdTracking")
                DailymotionAds.setIsLimitAdTrackingEnabled(isLimitAdTracking)
            }
        }
        advertisingInfo
    }
}
