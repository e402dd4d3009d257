package com.welredor.android.internal.errorreporting.api.model

import com.welredor.android.internal.errorreporting.db.model.HostApp
import java.util.Date

/** One stored error as the error reporting API takes it. */
data class ErrorBody(
    val platform: String,
    val appSDKVersion: String?,
    val nativeSDKVersion: String?,
    val JSSDKVersion: String?,
    val errorDate: Date,
    val userId: String?,
    val errorMessage: String,
    val stackTrace: String?,
    val additionalDetails: String?,
    val hostApp: HostApp,
    val deviceName: String?,
)
