/*
 * Holds the data for creating a page tracker and turns it to and from a positional list for
 * message encoding.
 */
package welredor

/** Generated class from Pigeon that represents data sent in messages. */
data class CreatePageTrackerInput (
  val id: String,
  val title: String?,
  val url: String?,
  val referrer: String?,
  val eventProperties: Map<String, Any?>?
)
 {
  companion object {
    /**
     * Reads by position, so the list must follow toList's order: index 0 is the id and index 4
     * holds the event properties.
     */
    fun fromList(list: List<Any?>): CreatePageTrackerInput {
      val id = list[0] as String
      val title = list[1] as String?
      val url = list[2] as String?
      val referrer = list[3] as String?
      val eventProperties = list[4] as Map<String, Any?>?
      return CreatePageTrackerInput(id, title, url, referrer, eventProperties)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      id,
      title,
      url,
      referrer,
      eventProperties,
    )
  }
}
