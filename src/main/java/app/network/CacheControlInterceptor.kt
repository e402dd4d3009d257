package app.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * A network interceptor for CDN calls: each response is made storable in the HTTP cache and
 * revalidated before it is used again, whatever cache headers the CDN sent.
 */
class CacheControlInterceptor : Interceptor {
    /**
     * header replaces any Cache-Control value the CDN sent. max-age=0 makes a stored copy stale at
     * once, so it is revalidated before reuse.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
        .newBuilder()
        .removeHeader("Pragma")
        .header("Cache-Control", "public, max-age=0")
        .build()
}
