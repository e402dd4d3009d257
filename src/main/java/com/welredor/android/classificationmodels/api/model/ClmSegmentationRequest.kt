/*
 * Request body holding a user id and that user's integer cohorts.
 */
package com.welredor.android.classificationmodels.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClmSegmentationRequest(
    val userId: String,
    val userCohorts: List<Int>
)
