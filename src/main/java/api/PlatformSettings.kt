package api

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The SDK's HTTP settings on this platform: its timeouts, and retries of failed connections. */
fun applyPlatformSettings(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
