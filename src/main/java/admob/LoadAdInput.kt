/*
 * Carries the ad unit id for a load request, converting it to and from the one-element list
 * `PigeonCodec` uses under tag 129.
 */
package admob

/** Generated class from Pigeon. */
@Suppress("UNCHECKED_CAST", "ArrayInDataClass")

data class LoadAdInput (
  val adUnitId: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): LoadAdInput {
      val adUnitId = pigeonVar_list[0] as String
      return LoadAdInput(adUnitId)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      adUnitId,
    )
  }
}
