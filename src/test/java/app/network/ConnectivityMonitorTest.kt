/*
 * Checks the statuses a ConnectivityMonitor emits when given a jitter end of 1000 and a clock
 * reading 1,000,000. It first emits NOT_CONNECTED and then Robolectric's default mobile network.
 * After a connectivity broadcast for an active WiFi network, it emits WIFI.
 */
package app.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.network.ConnectivityStatusProvider.ConnectionType
import app.reporting.ErrorReporter
import kotlinx.coroutines.GlobalScope
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val reporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) = Unit
    }

    @Test
    fun theStatusFollowsConnectivityOnceAPastJitterEndIsReached() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The fixed clock is far past the jitter end, so statuses flow at once.
        val statuses = ConnectivityMonitor(context, reporter, GlobalScope, lazy { 1_000L }, { 1_000_000L }).observe().test()
        statuses.awaitCount(2).assertValues(ConnectionType.NOT_CONNECTED, ConnectionType.MOBILE)

        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The broadcast is handled on the main looper, so the looper is idled before the third
        // value is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        statuses.awaitCount(3).assertValues(ConnectionType.NOT_CONNECTED, ConnectionType.MOBILE, ConnectionType.WIFI)
        statuses.dispose()
    }
}
