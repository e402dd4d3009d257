package com.welredor.android

/** An ad being tracked: [complete] when it ends reports how much of it was watched. */
interface AdTracker {
    fun complete()

    /** What is known of the ad. */
    data class AdProperties(val adId: String? = null, val creativeId: String? = null, val title: String? = null)
}
