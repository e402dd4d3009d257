package com.welredor.android.event.api.model

/** The client that an event comes from, sent with the event as its "client" property. */
data class ClientInfo(
    /** The URL of the page shown. */
    val url: String?,
)
