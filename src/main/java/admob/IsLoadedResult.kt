package admob

/** Generated class from Pigeon that represents data sent in messages. */
data class IsLoadedResult(
    val value: Boolean
) {

    /**
     * The value is written as a one-element list, the form fromList reads.
     */
    fun toList(): List<Any> {
        return listOf(
            value,
        )
    }

    companion object {
        fun fromList(list: List<Any?>): IsLoadedResult {
            // Index 0 must be a Boolean; anything else throws a cast error.
            val value = list[0] as Boolean
            return IsLoadedResult(value)
        }
    }
}
