package app.event

import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.WatsonInformation
import io.reactivex.Single

/** The device's country, city and ISP. */
interface GeoInformationProvider {
    fun getGeoIspInformation(): Single<GeoIspInformation>
}

/** The classification of a page, by its URL. */
interface WatsonInformationProvider {
    /**
     * [url] is the page's address, given as a string.
     */
    fun fetchWatsonInformation(url: String): Single<WatsonInformation>
}
