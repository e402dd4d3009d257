/*
 * Holds a server URL string and converts it to and from a one-element list, as the other input
 * classes do.
 */
package admob

data class SetCustomPrebidServerUrlInput (
  val url: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SetCustomPrebidServerUrlInput {
      val url = pigeonVar_list[0] as String
      return SetCustomPrebidServerUrlInput(url)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      url,
    )
  }
}
