/*
 * Posts a batch of metrics with the API key as a query parameter. Retrofit leaves out the
 * parameter when the key is null.
 */
package com.welredor.android.metrics.api

import com.welredor.android.metrics.api.models.MetricBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface MetricApi {
    @POST("metrics")
    fun trackMetrics(@Query("apiKey") apiKey: String?, @Body body: MetricBody): Completable
}
