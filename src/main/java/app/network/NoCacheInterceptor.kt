/*
 * Forces every request passing through this interceptor to carry Cache-Control max-age=0 before it
 * goes down the chain.
 */
package app.network

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

object NoCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(addNoCacheHeader(chain.request()))
    }

    /**
     * Builds a modified copy, and cacheControl replaces any Cache-Control header the request
     * already had.
     */
    private fun addNoCacheHeader(request: Request): Request {
        return request.newBuilder()
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .build()
    }
}
