/*
 * Holds an account id string and converts it to and from a one-element list holding that string.
 */
package admob

data class SetAccountIdInput (
  val accountId: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SetAccountIdInput {
      val accountId = pigeonVar_list[0] as String
      return SetAccountIdInput(accountId)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      accountId,
    )
  }
}
