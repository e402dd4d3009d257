package com.welredor.android.metrics

/** Where the SDK's work stands: running, idle between runs, or stopped (with the error that stopped it). */
sealed class SdkState {
    object Running : SdkState()
    object Idle : SdkState()
    /**
     * The error is null when the SDK stopped without a failure.
     */
    data class Stopped(val error: Throwable?) : SdkState()
}

/** The SDK's own figures, kept up to date by the metrics tracker and the SDK. */
data class SdkMetrics(
    val state: SdkState,
    val initialisationTaskDuration: Long?,
    val eventsQueryLanguageDuration: Long?,
    val totalEvents: Int,
    val totalSegments: Int,
    val isInForeground: Boolean,
    val isInitialised: Boolean,
    val initialisationError: Throwable?,
) {
    companion object {
        /**
         * Starts idle, not initialised and in the background, with zero counts and no durations or
         * errors.
         */
        fun initial() = SdkMetrics(SdkState.Idle, null, null, 0, 0, false, false, null)
    }
}
