package app.ads

import com.welredor.android.AdTracker

/** The ad's known properties under their event names. */
fun AdTracker.AdProperties.toMap(): Map<String, Any?> =
    listOfNotNull(adId?.let { "ad_id" to it }, creativeId?.let { "creative_id" to it }, title?.let { "title" to it }).toMap()
