package com.welredor.android.event.api.model

import functional.Either
import java.util.Date

/** The server's answer for one event: its view id and time, or the error body. */
data class TrackBatchEventResponse(
    val code: Int,
    val result: Either<Error, Result>,
) {
    /**
     * The view id and event time of an accepted event.
     */
    data class Result(val viewId: String, val eventTime: Date)

    /**
     * The response body of a rejected event, kept as plain text.
     */
    data class Error(val body: String)
}
