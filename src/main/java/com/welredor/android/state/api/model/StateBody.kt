/*
 * Holds the state sync bodies: the user's query state sent as a string with its modification time,
 * and the returned offset and merged state.
 */
package com.welredor.android.state.api.model

data class StateBody(
    val uid: String,
    val deviceId: String,
    val data: String,
    val lastModified: Long,
)

data class StateResponse(
    val offset: Long,
    val state: String,
)
