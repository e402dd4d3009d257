/*
 * Holds the server's geo lookup. Country, city and ISP are each nullable, so a partial answer
 * still reads.
 */
package com.welredor.android.event.api.model

data class GeoIspInformation(
    val country: String?,
    val city: String?,
    val isp: String?,
)
