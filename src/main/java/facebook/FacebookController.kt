package facebook

import android.content.Context
import fe.c_2
import q4.u_2
import r4.o_2

class FacebookController(
    private val context: Context,
    private val eventsLogger: o_2,
) : FacebookHostApi {

    /**
     * Forwards the flag straight to u_2.S.
     */
    override fun setAdvertiserIDCollectionEnabled(input: BoolInput) {
        u_2.S(input.input)
    }

    override fun setAutoLogAppEventsEnabled(input: BoolInput) {
        u_2.T(input.input)
    }

    /**
     * Has no effect here beyond printing a notice; the call still replies as a success.
     */
    override fun setAdvertiserTrackingEnabled(input: BoolInput) {
        println("FacebookController method: 'setAdvertiserTrackingEnabled' not supported with android")
    }

    companion object {
        /**
         * Registers the new controller with the messenger before returning, so it serves calls
         * immediately.
         */
        fun create(context: Context, messenger: c_2): FacebookController {
            val logger = o_2.b.f(context)
            val controller = FacebookController(context, logger)
            FacebookHostApi.setUp(messenger, controller)
            return controller
        }
    }
}
