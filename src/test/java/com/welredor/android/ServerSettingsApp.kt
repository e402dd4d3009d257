package com.welredor.android

import android.app.Application
import android.content.res.Resources
import apiserver.ApiServer
import app.android.R

/**
 * The app with its analytics base URL settings pointed at a server stand-in of the test's own, on a
 * free port (the settings' port may be taken on this machine). Tests run on it with
 * `@Config(application = ServerSettingsApp::class)`.
 */
class ServerSettingsApp : Application() {
    /**
     * Built on first use, once the base context is attached. Before then `super.getResources()`
     * has no base to ask.
     */
    private val settings by lazy {
        val base = super.getResources()
        @Suppress("DEPRECATION")
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getString(id: Int): String = when (id) {
                // `server` is read at each call, so the SDK gets the URL of the server the current
                // test made.
                R.string.welredor_api_base_url -> server.baseUrl
                R.string.welredor_cdn_base_url -> server.cdnBaseUrl
                else -> base.getString(id)
            }
        }
    }

    override fun getResources(): Resources = settings

    companion object {
        /** The server the settings name; a test starts a new one for each SDK it makes. */
        lateinit var server: ApiServer
    }
}
