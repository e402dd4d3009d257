package welredor

/** Generated class from Pigeon that represents data sent in messages. */
data class PageTrackerIdInput (
  val id: String
)
 {
  companion object {
    /**
     * Expects at least one element, a non-null string id.
     */
    fun fromList(list: List<Any?>): PageTrackerIdInput {
      val id = list[0] as String
      return PageTrackerIdInput(id)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
    )
  }
}
