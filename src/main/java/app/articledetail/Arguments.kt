/*
 * Data class that wraps one Theme; its companion object declares no members.
 */
package app.articledetail

data class Arguments(val theme: Theme) {
    companion object
}
