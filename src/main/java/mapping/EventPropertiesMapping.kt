/*
 * Wraps an ad's properties, as a map, in EventProperties.
 */
package mapping

import app.ads.toMap
import com.welredor.android.AdTracker
import com.welredor.android.EventProperties

fun toEventProperties(adProperties: AdTracker.AdProperties) = EventProperties(adProperties.toMap())
