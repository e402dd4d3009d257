/*
 * Produces a random UUID string for use as an id.
 */
package sdk.core

import java.util.UUID

internal fun getRandomId(): String = generateUuid()

private fun generateUuid() = UUID.randomUUID().toString()
