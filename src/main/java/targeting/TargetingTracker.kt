/*
 * Turns one shown ad's delivery details and its key-value targeting into a single ad event and
 * hands it to the event sender with the current client info. Any exception raised while building
 * or sending goes to the error reporter instead of the caller.
 */
package targeting

import ads.progress.AdEventTracker
import ads.progress.EventType
import app.reporting.ErrorReporter
import client.ClientInfoProvider
import com.welredor.android.EventProperties

/** Tracks the targeting of an ad that was shown, as an "AdTargeting" event. */
class TargetingTracker(
    private val eventSender: AdEventTracker,
    private val clientInfoProvider: ClientInfoProvider,
    private val errorReporter: ErrorReporter,
) {
    fun track(
        adUnitPath: String?,
        position: Int?,
        advertiser: String?,
        order: String?,
        lineItem: String?,
        size: Int?,
        creative: String?,
        targeting: List<Pair<String, String>>,
    ) = try {
        // Targeting pairs are grouped by key with values kept in order, so [("section","news"),
        // ("section","sport"), ("tag","a")] becomes {"section": ["news","sport"], "tag": ["a"]}.
        val properties = EventProperties.of(
            "ad_unit_path" to adUnitPath, "position" to position, "advertiser" to advertiser, "order" to order,
            "line_item" to lineItem, "size" to size, "creative" to creative,
            "targeting" to targeting.groupBy({ it.first }, { it.second }),
        )
        eventSender.track("AdTargeting", properties, clientInfoProvider.clientInfo(), null, EventType.Ad)
    } catch (e: Exception) {
        errorReporter.report("Error tracking targeting", e)
    }
}
