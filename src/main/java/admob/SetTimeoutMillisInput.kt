/*
 * Holds a timeout in milliseconds as a Long, in one-element list form.
 */
package admob

data class SetTimeoutMillisInput (
  val mills: Long
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SetTimeoutMillisInput {
      // A decoded number may be Int or Long, so 5000 as Int becomes 5000L; any other type fails
      // the cast.
      val mills = pigeonVar_list[0].let { if (it is Int) it.toLong() else it as Long }
      return SetTimeoutMillisInput(mills)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      mills,
    )
  }
}
