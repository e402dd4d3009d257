/*
 * Describes a size as a kind string plus width and height as Long, converted to and from a
 * three-element list.
 */
package admob

data class SizeResult(
  val kind: String, 
  val width: Long, 
  val height: Long
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SizeResult {
      val kind = pigeonVar_list[0] as String
      // Each dimension may decode as Int or Long and is widened to Long, so 320 as Int gives 320L.
      val width = pigeonVar_list[1].let { if (it is Int) it.toLong() else it as Long }
      val height = pigeonVar_list[2].let { if (it is Int) it.toLong() else it as Long }
      return SizeResult(kind, width, height)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      kind,
      width,
      height,
    )
  }
}
