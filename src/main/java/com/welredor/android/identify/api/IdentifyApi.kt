package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.IdentifyBody
import com.welredor.android.identify.api.model.IdentifyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The body carries the current user id together with the aliases.
 */
interface IdentifyApi {
    /** Answers with the user id that the aliases belong to. */
    @POST("identify")
    fun identify(@Body body: IdentifyBody): Single<IdentifyResponse>
}
