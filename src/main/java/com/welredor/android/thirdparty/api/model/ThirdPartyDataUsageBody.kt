/*
 * Holds the usage report that reportUsage posts: its id, an optional date and the nested usage
 * data.
 */
package com.welredor.android.thirdparty.api.model

import java.util.Date

data class ThirdPartyDataUsageBody(
    val id: Long,
    val date: Date?,
    val data: Map<String, Map<String, List<String>>>,
)
