package com.welredor.android.engine.model

/** An event as the engine evaluates it; [dateString] is its time as DateAdapter writes it. */
data class Event(
    val name: String,
    val properties: Map<String, Any?>,
    val dateString: String,
    val sessionId: String?,
    val userId: String?,
)
