/*
 * Implements the Flutter host calls: two pass their boolean straight to FacebookSdk, and
 * advertiser tracking only prints a not-supported message on Android. create builds the logger and
 * the controller, then registers the controller on the messenger so that incoming messages reach
 * it.
 */
package facebook

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import io.flutter.plugin.common.BinaryMessenger

class FacebookController(
    private val context: Context,
    private val eventsLogger: AppEventsLogger,
) : FacebookHostApi {

    /**
     * Forwards the flag straight to FacebookSdk.setAdvertiserIDCollectionEnabled.
     */
    override fun setAdvertiserIDCollectionEnabled(input: BoolInput) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(input.input)
    }

    override fun setAutoLogAppEventsEnabled(input: BoolInput) {
        FacebookSdk.setAutoLogAppEventsEnabled(input.input)
    }

    override fun setAdvertiserTrackingEnabled(input: BoolInput) {
        // The flag is ignored here, and the call returns normally, so Flutter still gets a success
        // reply.
        println("FacebookController method: 'setAdvertiserTrackingEnabled' not supported with android")
    }

    companion object {
        fun create(context: Context, messenger: BinaryMessenger): FacebookController {
            val logger = AppEventsLogger.newLogger(context)
            val controller = FacebookController(context, logger)
            FacebookHostApi.setUp(messenger, controller)
            return controller
        }
    }
}
