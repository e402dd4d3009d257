/*
 * Extension functions that put this SDK's targeting onto a Google Ad Manager request builder.
 * addWelredorTargeting reads the "dfp" segments through fetchDfpSegments, then logs and records
 * them. It then adds them with the time, user, workspace and optional view and session keys as
 * custom targeting. buildWithWelredorTargeting runs the same steps and then builds the request.
 */
@file:JvmName("AdManagerAdRequestUtils")

package com.welredor.android.ads

import android.annotation.SuppressLint
import androidx.annotation.Keep
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import app.logging.Logger
import app.metrics2.ApiCallName
import com.welredor.android.Welredor
import time.TimeHelper

@SuppressLint("VisibleForTests")
@Keep
public fun AdManagerAdRequest.Builder.addWelredorTargeting(welredor: Welredor): AdManagerAdRequest.Builder {
    // A missing "dfp" activation yields an empty list, so the "welredor" key is still added with
    // no values.
    val segments = fetchDfpSegments(welredor)

    logAppendedSegments(welredor.logger(), segments)

    welredor.recordGamTargeting(segments)

    return addCustomTargeting("welredor", segments)
        .addCustomTargeting("ptime", TimeHelper.currentTime())
        .addCustomTargeting("puid", welredor.currentUserId())
        .addCustomTargeting("prmtvwid", welredor.workspaceId())
        .apply {
            // The view and session keys are added only when their ids are non-null; otherwise the
            // request has no such key at all.
            welredor.viewId()?.let { addCustomTargeting("prmtvvid", it) }
            welredor.sessionId()?.let { addCustomTargeting("prmtvsid", it) }
        }
}

@SuppressLint("VisibleForTests")
@Keep
public fun AdManagerAdRequest.Builder.buildWithWelredorTargeting(welredor: Welredor): AdManagerAdRequest {
    return this.addWelredorTargeting(welredor).build()
}

internal fun fetchDfpSegments(welredor: Welredor): List<String> =
    welredor.trackApiCall(ApiCallName.ADD_REACTION_SEGMENTS) {
        @Suppress("UNCHECKED_CAST")
        welredor.getCurrentActivations()["dfp"] as List<String>? ?: emptyList()
    }

private fun logAppendedSegments(logger: Logger, segments: List<String>) {
    // The message is built inside the logger lambda. The segments ["a", "b"] join as "a, b", and
    // an empty list logs "Segment list is empty".
    logger.info {
        segments.joinToString()
            .let { "Permutive segments appended to Google Ad request: " + if (it.isEmpty()) "Segment list is empty" else it }
    }
}
