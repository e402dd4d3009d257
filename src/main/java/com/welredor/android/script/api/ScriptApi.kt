package com.welredor.android.script.api

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path

/** The workspace's query script, served from the CDN as plain text. */
interface ScriptApi {
    /**
     * Returns the raw body unparsed, so the script text arrives unchanged.
     */
    @GET("{workspaceId}/script.js")
    fun getScript(@Path("workspaceId") workspaceId: String): Single<ResponseBody>
}
