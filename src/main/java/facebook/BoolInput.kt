package facebook

/** Generated class from Pigeon that represents data sent in messages. */
data class BoolInput (
  val input: Boolean
) {
  companion object {
    /**
     * Expects the layout toList writes: element 0 is the Boolean; a shorter list throws.
     */
    fun fromList(list: List<Any?>): BoolInput {
      val input = list[0] as Boolean
      return BoolInput(input)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      input
    )
  }
}
