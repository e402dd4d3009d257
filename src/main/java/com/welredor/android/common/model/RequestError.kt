package com.welredor.android.common.model

/**
 * The body of an API error response.
 */
data class RequestError(
    val code: String?,
    val message: String?,
)
