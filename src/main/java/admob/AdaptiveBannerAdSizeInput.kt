package admob

/** Generated class from Pigeon that represents data sent in messages. */
data class AdaptiveBannerAdSizeInput(
    val width: Long
) {

    fun toList(): List<Any?> {
        return listOf(
            width,
        )
    }

    companion object {
        fun fromList(list: List<Any?>): AdaptiveBannerAdSizeInput {
            // The codec may decode small integers as Int, so both Int and Long are accepted for
            // width.
            val width = list[0].let { if (it is Int) it.toLong() else it as Long }
            return AdaptiveBannerAdSizeInput(width)
        }
    }
}
