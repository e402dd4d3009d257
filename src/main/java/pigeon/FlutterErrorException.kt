/*
 * Carries an error code, message and details as a throwable.
 */
package pigeon

class FlutterErrorException(public val code: String, override val message: String?, public val details: Any?): Throwable()
