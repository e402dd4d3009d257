package com.welredor.android.event.api

import com.welredor.android.event.api.model.WatsonInformation
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/** The classification of a page, by its URL. */
interface WatsonApi {
    /**
     * Both the page URL and the cached flag travel as query parameters.
     */
    @GET("watson")
    fun getWatsonInformation(@Query("url") url: String, @Query("cached") cached: Boolean): Single<WatsonInformation>
}
