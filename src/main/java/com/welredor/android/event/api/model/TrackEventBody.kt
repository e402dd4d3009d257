/*
 * Holds one event as trackEvents posts it. Only viewId may be null, so every other field must be
 * filled before sending.
 */
package com.welredor.android.event.api.model

import java.util.Date

data class TrackEventBody(
    val userId: String,
    val name: String,
    val eventTime: Date,
    val sessionId: String,
    val viewId: String?,
    val segmentIds: List<Int>,
    val segments: List<String>,
    val properties: Map<String, Any?>,
)
