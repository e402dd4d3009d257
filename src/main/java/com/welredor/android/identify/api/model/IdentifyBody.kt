/*
 * Holds the identify request, a user id with its tagged and prioritised aliases, and the response
 * holding the resolved id.
 */
package com.welredor.android.identify.api.model

data class IdentifyBody(
    val userId: String,
    val aliases: List<AliasIdentity>,
)

data class AliasIdentity(
    val tag: String,
    val identity: String,
    val priority: Int,
)

data class IdentifyResponse(val id: String)
