package com.welredor.android.state.api

import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface QueryStateApi {
    /** Sends a delta of the user's query states; the answer holds the new offset and the merged state. */
    @POST("state")
    fun synchroniseState(@Body body: StateBody, @Query("fetchUnseen") fetchUnseen: Boolean): Single<StateResponse>

    /**
     * Takes and returns the same shapes as the state endpoint. isMigration is sent as the
     * migration query flag.
     */
    @POST("state/legacy")
    fun synchroniseLegacyState(@Body body: StateBody, @Query("migration") isMigration: Boolean): Single<StateResponse>
}
