/*
 * Fails each request with an IOException while the current time is before the jitter end.
 * Otherwise the request proceeds unchanged.
 */
package app.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class JitterCheckInterceptor(
    private val jitterTimeEnd: Lazy<Long>,
    private val currentTimeFunc: () -> Long
) : Interceptor {

    // Requests fail until the jitter period has ended
    override fun intercept(chain: Interceptor.Chain): Response {
        // The comparison is strict, so a request made exactly at the end time proceeds.
        if (jitterTimeEnd.value > currentTimeFunc()) {
            throw IOException()
        }
        return chain.proceed(chain.request())
    }

}
