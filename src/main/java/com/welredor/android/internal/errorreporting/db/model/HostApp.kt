/*
 * Holds the host app, by package name and version, either of which may be null.
 */
package com.welredor.android.internal.errorreporting.db.model

data class HostApp(
    val packageName: String?,
    val appVersion: String?,
)
