package time

/** The time sent with ad requests: milliseconds since the epoch. */
object TimeHelper {
    /**
     * A decimal string: 1500 ms after the epoch gives "1500".
     */
    fun currentTime(): String = System.currentTimeMillis().toString()
}
