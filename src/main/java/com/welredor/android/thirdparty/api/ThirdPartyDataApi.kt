package com.welredor.android.thirdparty.api

import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface ThirdPartyDataApi {
    /** The providers' segments for the given aliases (tag to identity), by provider. */
    @POST("tpd")
    fun getThirdPartyData(@Body aliases: Map<String, String>): Single<Map<String, List<String>>>

    /**
     * Carries no response body, only success or failure.
     */
    @POST("tpd/usage")
    fun reportUsage(@Body body: ThirdPartyDataUsageBody): Completable
}
