/*
 * Publishes the device's network connection type as one shared Rx stream. The stream first reports
 * NOT_CONNECTED and then waits until the jitter end time has passed. After that it registers a
 * broadcast receiver for connectivity changes, emits the current type, and then emits each later
 * change. Repeated values are dropped, new subscribers get the latest value replayed, and the
 * receiver is unregistered once the last subscriber disposes.
 */
package app.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import app.network.ConnectivityStatusProvider.ConnectionType
import app.reporting.ErrorReporter
import functional.orElse
import functional.toMaybe
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope

/**
 * The jitter end is read only when the stream is subscribed, because the delay is deferred. For
 * example, an end of 5000 and a current time of 3000 give a 2000 ms wait before the receiver is
 * registered.
 */
class ConnectivityMonitor(
    context: Context,
    private val errorReporter: ErrorReporter,
    private val coroutineScope: CoroutineScope,
    private val jitterTimeEnd: Lazy<Long>,
    private val currentTimeFunc: () -> Long
) :
    ConnectivityStatusProvider {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Starts as not connected, waits out the jitter period, then follows connectivity broadcasts
    private val status: Observable<ConnectionType> = Observable
        .concat(
            Observable.just(ConnectionType.NOT_CONNECTED),
            Observable.defer { createJitterDelay() },
            Observable.create<ConnectionType> { subscribeToConnectivity(context, it) })
        .distinctUntilChanged()
        .subscribeOn(Schedulers.single())
        .replay(1)
        .refCount()
        .observeOn(Schedulers.io())


    /**
     * @return A stream of changes to the network connectivity status
     */
    override fun observe(): Observable<ConnectionType> = status

    /**
     * Each broadcast reads the active network again and emits it on the single scheduler. Any
     * failure goes to the error reporter instead of being thrown into the broadcast dispatch.
     */
    private fun createReceiver(emitter: ObservableEmitter<ConnectionType>): BroadcastReceiver {
        return object : BroadcastReceiver() {

            @SuppressLint("CheckResult")
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    Completable.fromCallable {
                        when {
                            // A disposed emitter means the stream has been torn down, so nothing
                            // is emitted.
                            !emitter.isDisposed -> with(emitter) { onNext(toConnectionStatus(connectivityManager)) }
                            else -> Unit
                        }
                    }
                        .subscribeOn(Schedulers.single())
                        .subscribeBy(
                            onError = {
                                errorReporter.report("Error emitting connectivity status", it)
                            },
                            onComplete = {}
                        )
                } catch (e: Throwable) {
                    errorReporter.report("Unhandled error when receiving connectivity", e)
                }

            }
        }
    }

    /**
     * Any active network that is not Wi-Fi maps to MOBILE. A missing activeNetworkInfo maps to
     * NOT_CONNECTED.
     */
    private fun toConnectionStatus(manager: ConnectivityManager) = manager
        .activeNetworkInfo
        .toMaybe()
        .map {
            when (it.type) {
                ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
                else -> ConnectionType.MOBILE
            }
        }
        .orElse { ConnectionType.NOT_CONNECTED }

    /**
     * Waits until the jitter end; an end already past gives no delay.
     */
    private fun createJitterDelay() = Completable.timer(
        max(0, jitterTimeEnd.value - currentTimeFunc()),
        TimeUnit.MILLISECONDS
    ).toObservable<ConnectionType>()

    /**
     * The current status is emitted right after registration, so subscribers do not wait for the
     * next broadcast. The cancellable makes disposal unregister the receiver.
     */
    private fun subscribeToConnectivity(context: Context, emitter: ObservableEmitter<ConnectionType>) {
        val receiver = createReceiver(emitter)
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        emitter.setCancellable { unregisterReceiver(context, receiver) }
        if (!emitter.isDisposed) {
            with(emitter) { onNext(toConnectionStatus(connectivityManager)) }
        }
    }

    /**
     * Unregistering a receiver that is no longer registered throws. Here that error is reported
     * rather than rethrown.
     */
    private fun unregisterReceiver(context: Context, broadcastReceiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            errorReporter.report("Error unregistering receiver", e)
        }
    }
}
