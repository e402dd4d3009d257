/*
 * Wraps an OutOfMemoryError as the cause of a Throwable.
 */
package app.deviceid

class ScriptOomException(oom: OutOfMemoryError) : Throwable(oom)
