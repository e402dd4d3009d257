/*
 * Wraps a device identifier string in its own distinct type.
 */
package app.deviceid

class DeviceId(
    val value: String
)
