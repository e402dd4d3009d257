package com.welredor.android.state

import app.query.QueryStates

/** The query states last sent to the server for a user, with the offset the server answered. */
data class PersistedState(
    val userId: String,
    val offset: Long,
    val state: QueryStates,
)
