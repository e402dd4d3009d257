/*
 * Immutable bundle of app, SDK and tracking details. Only appType, appName and trackingAllowed
 * must be given; the rest have defaults, most of them null.
 */
package com.dailymotion.player.android.sdk.webview

internal data class InternalData(
    val delegateFullScreen: Boolean = true,
    val sdkVersion: String = "1.0.6",
    val appType: AppType,
    val appName: String,
    val pubtool: String = "androidSdk",
    val trackingAllowed: Boolean,
    val deviceId: String? = null,
    val limitAdTracking: Boolean? = null,
    val omVersion: String? = null,
    val omSdk: String? = null,
    val omPartner: String? = null,
    val ima: String? = null
)
