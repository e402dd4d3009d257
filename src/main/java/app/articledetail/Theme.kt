/*
 * Immutable set of text sizes and color ints for the article detail layout, with data-class
 * structural equality and copy.
 */
package app.articledetail

data class Theme(
    val categoryNameTextSize: Float,
    val sourceTextSize: Float,
    val titleTextSize: Float,
    val dateTextSize: Float,
    val editorsTextSize: Float,

    val iconColor: Int,
    val imageBackgroundColor: Int,
    val sourceBackgroundColor: Int,
    val backgroundColor: Int,

    val categoryNameTextColor: Int,
    val categoryNameUnderlineColor: Int,
    val sourceTextColor: Int,
    val titleTextColor: Int,
    val dateTextColor: Int,
    val editorsTextColor: Int,
    val textPlaceholderColor: Int,
) {
    /**
     * Empty companion so ThemeMapper can attach themeFromMap as a Theme companion extension.
     */
    companion object
}
