package debug

/** The server took the published alias (the answer in an [IdentityPublished] action). */
object AliasPublished : ServerResponse {
    /**
     * Fixed text: every alias publish that the server takes reports this same status.
     */
    override val status: String = "Succeeded"
}
