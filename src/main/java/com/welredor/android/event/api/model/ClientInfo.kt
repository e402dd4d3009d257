package com.welredor.android.event.api.model

/** The client that an event comes from, sent with the event as its "client" property. */
data class ClientInfo(
    /** The URL of the page shown. */
    val url: String?,
    /** The page's title, or the screen's name. */
    val title: String? = null,
    /** The URL of the page that led to it. */
    val referrer: String? = null,
    /** The SDK's user agent. */
    val userAgent: String? = null,
    /** The platform the SDK runs on, as the X-Platform header gives it. */
    val platform: String? = null,
)
