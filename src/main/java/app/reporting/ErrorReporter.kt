package app.reporting

/**
 * Takes the SDK's own failures, to be stored and sent to the error reporting API.
 */
interface ErrorReporter {
    /**
     * The throwable is null when there is only a message.
     */
    fun report(message: String, throwable: Throwable?)
}
