/*
 * Serves geo and ISP information through an ExpiringValue set to 30 minutes. On a miss, a caller
 * that asks while a request is still running gets that request instead of a new one.
 */
package app.event

import app.cache.ExpiringValue
import app.reactive.getOrLoad
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GeoIspInformation
import io.reactivex.Single
import java.util.concurrent.TimeUnit

internal class GeoIspProvider(
    private val eventApi: EventApi,
    getCurrentTimeMillis: () -> Long
) : GeoInformationProvider {

    /**
     * Holds the API Single from when the deferred request is subscribed until it ends or is
     * disposed; null means no request is running.
     */
    private var inFlightRequest: Single<GeoIspInformation>? = null

    private val requestCache: ExpiringValue<GeoIspInformation> =
        ExpiringValue(30, CACHE_TIME_UNIT, getCurrentTimeMillis)

    override fun getGeoIspInformation(): Single<GeoIspInformation> {
        return requestCache.getOrLoad(::createRequest)
    }

    /**
     * Returns the running request if there is one; otherwise returns a deferred Single, so the API
     * call and the in-flight bookkeeping happen only when someone subscribes.
     */
    @Synchronized private fun createRequest(): Single<GeoIspInformation> {
        return inFlightRequest ?: Single
            .defer { fetchGeoInformation() }
            .doFinally { clearInFlightRequest() }
    }

    private fun fetchGeoInformation(): Single<GeoIspInformation> {
        val geoInformationRequest = eventApi.getGeoInformation()

        inFlightRequest = geoInformationRequest

        return geoInformationRequest
    }

    private fun clearInFlightRequest() {
        inFlightRequest = null
    }

    companion object {
        private val CACHE_TIME_UNIT = TimeUnit.MINUTES
    }
}
