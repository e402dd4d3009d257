/*
 * A chaining wrapper around one AdManagerAdRequest.Builder: each setter forwards to that builder
 * and returns the wrapper itself. No Welredor targeting is added until build, which goes through
 * buildWithWelredorTargeting. So segments and ids are read from the Welredor instance at build
 * time, not when the wrapper is created.
 */
package com.welredor.android.ads

import android.location.Location
import android.os.Bundle
import androidx.annotation.Keep
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import com.google.android.gms.ads.mediation.NetworkExtras
import com.google.android.gms.ads.mediation.customevent.CustomEvent as AdAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.welredor.android.Welredor

/**
 * The Welredor instance is only read when build runs; the setters never touch it.
 */
@Keep
public class WelredorAdManagerAdRequestBuilder(private val welredor: Welredor) {

    /**
     * All setters and every build call share this one builder. Targeting added by an earlier build
     * therefore stays on it for any later build.
     */
    private val builder = AdManagerAdRequest.Builder()

    public fun addCategoryExclusion(categoryExclusion: String): WelredorAdManagerAdRequestBuilder =
        apply { builder.addCategoryExclusion(categoryExclusion) }

    public fun addCustomEventExtrasBundle(
        adapterClass: Class<out AdAdapter?>,
        customEventExtras: Bundle
    ): WelredorAdManagerAdRequestBuilder = apply { builder.addCustomEventExtrasBundle(adapterClass, customEventExtras) }

    /**
     * Custom keys set here go into the same builder before build adds its own keys. A caller key
     * named, for example, "puid" or "welredor" is set again by build.
     */
    public fun addCustomTargeting(key: String, value: String): WelredorAdManagerAdRequestBuilder =
        apply { builder.addCustomTargeting(key, value) }

    public fun addCustomTargeting(key: String, values: MutableList<String>): WelredorAdManagerAdRequestBuilder =
        apply { builder.addCustomTargeting(key, values) }

    public fun addKeyword(keyword: String): WelredorAdManagerAdRequestBuilder =
        apply { builder.addKeyword(keyword) }

    public fun addNetworkExtras(networkExtras: NetworkExtras): WelredorAdManagerAdRequestBuilder =
        apply { builder.addNetworkExtras(networkExtras) }

    public fun addNetworkExtrasBundle(
        adapterClass: Class<out MediationExtrasReceiver>,
        networkExtras: Bundle
    ): WelredorAdManagerAdRequestBuilder = apply { builder.addNetworkExtrasBundle(adapterClass, networkExtras) }

    /**
     * Adds the Welredor targeting to the wrapped builder and then builds it. The wrapper can be
     * built again, and later calls reuse the same builder.
     */
    public fun build(): AdManagerAdRequest =
        builder.buildWithWelredorTargeting(welredor)

    public fun setContentUrl(contentUrl: String): WelredorAdManagerAdRequestBuilder =
        apply { builder.setContentUrl(contentUrl) }

    public fun setHttpTimeoutMillis(httpTimeoutMillis: Int): WelredorAdManagerAdRequestBuilder =
        apply { builder.setHttpTimeoutMillis(httpTimeoutMillis) }

    public fun setLocation(location: Location): WelredorAdManagerAdRequestBuilder =
        apply { builder.setLocation(location) }

    public fun setNeighboringContentUrls(neighboringContentUrls: MutableList<String>): WelredorAdManagerAdRequestBuilder =
        apply { builder.setNeighboringContentUrls(neighboringContentUrls) }

    public fun setPublisherProvidedId(publisherProviderId: String): WelredorAdManagerAdRequestBuilder =
        apply { builder.setPublisherProvidedId(publisherProviderId) }

    public fun setRequestAgent(requestAgent: String): WelredorAdManagerAdRequestBuilder =
        apply { builder.setRequestAgent(requestAgent) }
}
