package app.deviceid

import app.errors.MutableValue
import functional.Absent
import functional.Present
import functional.toMaybe

class DeviceIdProvider(
    repository: MutableValue<String>,
    deviceIdGeneratorFunc: () -> String
) : DeviceIdSource {
    // Reads the stored id once; if none is stored, a new one is generated and saved.
    private val lazyDeviceId = lazy {
        // Kotlin's lazy is synchronized by default, so concurrent first reads generate and save at
        // most one id.
        when (val deviceIdMaybe = repository.get().toMaybe()) {
            is Absent -> deviceIdGeneratorFunc()
                .also(repository::set)
                .let(::DeviceId)
            is Present -> DeviceId(deviceIdMaybe.value)
        }
    }
    /**
     * The first access may block on storage reads or writes.
     */
    override val deviceId: DeviceId
        get() = lazyDeviceId.value
}
