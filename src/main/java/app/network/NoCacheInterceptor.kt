package app.network

import java.util.concurrent.TimeUnit
import mg.b0_2
import mg.d0_2
import mg.d_2
import mg.w_2

object NoCacheInterceptor : w_2 {
    override fun a(chain: w_2.a_2): d0_2 {
        // Every request passes through this interceptor with the header added before it continues
        // down the chain.
        return chain.a(addNoCacheHeader(chain.request()))
    }

    private fun addNoCacheHeader(request: b0_2): b0_2 {
        // The header sets a max age of zero seconds so responses are not served from cache.
        return request.i()
                .c(d_2.a_2().c(0, TimeUnit.SECONDS).a())
                .b()
    }
}
