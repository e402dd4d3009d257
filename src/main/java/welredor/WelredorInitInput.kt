package welredor

/** Generated class from Pigeon that represents data sent in messages. */
data class WelredorInitInput(
  val apiKey: String,
  val workspaceId: String
) {
  companion object {
    /**
     * The list order is apiKey, then workspaceId, as toList writes it. A missing or non-String
     * element throws.
     */
    fun fromList(list: List<Any?>): WelredorInitInput {
      val apiKey = list[0] as String
      val workspaceId = list[1] as String
      return WelredorInitInput(apiKey, workspaceId)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      apiKey,
      workspaceId,
    )
  }
}
