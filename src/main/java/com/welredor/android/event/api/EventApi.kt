/*
 * Holds the event calls: trackEvents posts a batch as a JSON array with the privacy flag as a
 * query parameter, and getGeoInformation takes no input.
 */
package com.welredor.android.event.api

import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface EventApi {
    /** One response per event, in the order sent. */
    @POST("events")
    fun trackEvents(@Query("privacy") privacy: Boolean, @Body events: List<TrackEventBody>): Single<List<TrackBatchEventResponse>>

    @GET("geo")
    fun getGeoInformation(): Single<GeoIspInformation>
}
