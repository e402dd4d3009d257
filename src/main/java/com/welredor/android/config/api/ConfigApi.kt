/*
 * Fetches one workspace's configuration: the workspace id becomes the first path segment under the
 * base URL, and the parsed SdkConfiguration is emitted once.
 */
package com.welredor.android.config.api

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/** The workspace's configuration, served from the CDN. */
interface ConfigApi {
    @GET("{workspaceId}/config.json")
    fun getConfiguration(@Path("workspaceId") workspaceId: String): Single<SdkConfiguration>
}
