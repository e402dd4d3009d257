/*
 * Adds the same identifying and content headers to every outgoing request before passing it on
 * down the OkHttp chain.
 */
package app.network

import app.errors.UserAgentProvider
import app.platform.PlatformProvider
import okhttp3.Interceptor
import okhttp3.Response

class ApiHeadersInterceptor(
    private val userAgentProvider: UserAgentProvider,
    private val platformProvider: PlatformProvider,
    private val apiKey: String,
    private val applicationId: String
) : Interceptor {

    /**
     * header() replaces any value already set under that name. The user agent and platform are
     * read again on each request.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.request()
        .newBuilder()
        .header("User-Agent", userAgentProvider.provide())
        .header("X-API-Key", apiKey)
        .header("X-Platform", platformProvider.provide().asString())
        .header("X-Application-Id", applicationId)
        .header("X-Version", "1.9.0 (50)")
        .header("Content-Type", "application/json")
        .build()
        .let { chain.proceed(it) }

}
