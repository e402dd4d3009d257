/*
 * Holds test device ids, where entries may be null, and converts them to and from a one-element
 * list whose entry is that list.
 */
package admob

data class SetTestDeviceIdsInput (
  val testDeviceIds: List<String?>
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SetTestDeviceIdsInput {
      val testDeviceIds = pigeonVar_list[0] as List<String?>
      return SetTestDeviceIdsInput(testDeviceIds)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      testDeviceIds,
    )
  }
}
