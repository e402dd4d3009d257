package jitter

import app.config.ConfigProvider
import app.reporting.ErrorReporter
import io.reactivex.Scheduler

/**
 * Spreads the SDK's first API calls: the time until which they wait, [jitterDistributor]'s share
 * of at most [MAX_JITTER_MS] from now.
 */
class JitterCalculator(
    configProvider: ConfigProvider,
    scheduler: Scheduler,
    errorReporter: ErrorReporter,
    private val jitterDistributor: (Long) -> Long,
    private val currentTimeFunc: () -> Long,
) {
    /**
     * The distributor's share is clamped to 0..MAX_JITTER_MS. At now 5000, a share of 12000 gives
     * 15000 and -3 gives 5000.
     */
    fun calculateJitterTime(): Long = currentTimeFunc() + jitterDistributor(MAX_JITTER_MS).coerceIn(0, MAX_JITTER_MS)

    companion object {
        const val MAX_JITTER_MS = 10_000L
    }
}
