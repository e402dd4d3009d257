/*
 * Builds an ErrorRecord from a message, an optional throwable and app/device details, hands it to
 * an ErrorSubmitter on a background coroutine, and logs the outcome. report takes the timestamp
 * right away. The coroutine then reads a version string from the script stream with a five-second
 * timeout, asks the platform provider, and submits the record. The reporting flag is shared state:
 * it is claimed on entry and cleared in the coroutine's finally block, so a call made while a
 * report is still running returns at once and nothing is recorded for it.
 */
package errorreporting

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.internal.errorreporting.db.model.HostApp
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirstOrElse
import kotlinx.coroutines.withTimeout
import app.logging.Logger
import model.ErrorRecord
import app.platform.PlatformProvider
import app.reporting.ErrorReporter
import io.reactivex.Observable

internal class ErrorReporterImpl(
    private val errorRecorder: ErrorSubmitter,
    private val userIdProvider: () -> String?,
    private val scriptProvider: Observable<String>,
    private val platformProvider: PlatformProvider,
    private val packageName: String?,
    private val appVersion: String?,
    private val manufacturer: String?,
    private val osVersion: String?,
    private val logger: Logger,
    private val coroutineScope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val currentTimeFunc: () -> Long,
) : ErrorReporter {
    /**
     * True while a report's coroutine runs; compareAndSet makes checking and claiming it one
     * atomic step across threads.
     */
    private val reporting = AtomicBoolean(false)

    override fun report(
        message: String,
        throwable: Throwable?,
    ) {
        // Only one report runs at a time; reports arriving meanwhile are dropped
        if (!reporting.compareAndSet(false, true)) return
        // Captured before launching, so the record keeps the time report was called, not the time
        // the coroutine ran.
        val errorDate = Date(currentTimeFunc.invoke())

        coroutineScope.launch(dispatcher) {
            try {
                val version =
                    try {
                        // Waits at most 5000 ms; a timeout or any other throw becomes "Error:
                        // <class name>" instead of ending the report.
                        withTimeout(5000) {
                            // A stream error becomes "Error: <class>" and an empty stream becomes
                            // "Not available". groupValues.first() is the whole regex match. The
                            // chosen string is cut to 100 characters.
                            scriptProvider
                                .onErrorReturn { "Error: ${it::class.qualifiedName}" }
                                .awaitFirstOrElse { "Not available" }
                                .let { script ->
                                    // Use the version matched in the script, or the whole script if none
                                    jsVersionRegex.find(script).toOption()
                                        .map { it.groupValues.first() }
                                        .getOrElse { script }
                                }.take(100)
                        }
                    } catch (exception: Throwable) {
                        "Error: ${exception::class.qualifiedName}"
                    }

                val platform = platformProvider.provide()

                // The message is cut to 10240 characters. The Left branch logs each failure kind
                // with the reported throwable attached, and Right logs at info level.
                errorRecorder.recordError(
                    ErrorRecord(
                        platform = platform,
                        appSDKVersion = "v1.9.0 (50)",
                        nativeSDKVersion = null,
                        JSSDKVersion = version,
                        errorDate = errorDate,
                        userId = userIdProvider(),
                        errorMessage = message.take(10240),
                        stackTrace = throwable?.stackTraceToString(),
                        additionalDetails = null,
                        hostApp = HostApp(packageName, appVersion),
                        deviceName =
                            StringBuilder().apply {
                                // For example, manufacturer "Foo" with a null osVersion gives "Foo
                                // (OS version unavailable)".
                                append(manufacturer ?: "Manufacturer unavailable")
                                append(" (")
                                append(osVersion ?: "OS version unavailable")
                                append(')')
                            }.toString(),
                    ),
                ).fold(
                    { activeSubmitResult ->
                        when (activeSubmitResult) {
                            is ErrorSubmitter.SubmitResult.ThrowableError ->
                                logger.error(
                                    throwable,
                                ) { "Could not add error to table: ${activeSubmitResult.cause}" }
                            ErrorSubmitter.SubmitResult.QuotaReachedError ->
                                logger.error(throwable) { "Could not add error, error quota reached" }
                        }
                    },
                    { logger.info { "Error successfully added to database" } },
                )
            } catch (exception: Throwable) {
                // Catches throws from the platform provider, user id lookup, stack trace
                // formatting or recordError, so a failed report is only logged.
                logger.error(throwable) { "Could not report error due to: $exception" }
            } finally {
                // Clears the flag however the body ends, so the next report call can run.
                reporting.set(false)
            }
        }
    }
}
