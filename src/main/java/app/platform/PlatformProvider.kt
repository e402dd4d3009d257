package app.platform

/** The platform the SDK runs on, sent in the X-Platform header, the user agent and error reports. */
enum class Platform {
    Android,
    Flutter;

    /**
     * Lowercases the constant names, giving "android" and "flutter".
     */
    fun asString(): String = name.lowercase()
}

fun interface PlatformProvider {
    fun provide(): Platform
}
