package com.welredor.android

import java.util.Date

/** One of the user's identities, under [tag]; a higher [priority] wins, [expiry] null never expires. */
data class Alias(val identity: String, val tag: String, val priority: Int?, val expiry: Date?) {
    companion object {
        /**
         * Named nulls: a null priority ranks lowest, and a null expiry never expires.
         */
        val LOWEST_PRIORITY: Int? = null
        val NEVER_EXPIRE: Date? = null
    }
}
