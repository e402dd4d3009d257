/*
 * Decodes platform-view creation args into Arguments. The outer value must be a map whose theme
 * entry is itself a map, and themeFromMap turns that map into a Theme field by field. Sizes arrive
 * as Doubles and are narrowed to Float, while each color is a nested map handed to ColorMapParser.
 * Every failed check returns null instead of throwing.
 */
package app.articledetail

fun Arguments.Companion.themeFromArguments(arg: Any?): Arguments? {
    // Null or any non-map args end decoding here with null.
    val map: Map<*, *> = arg
        .takeIf { it is Map<*, *> }?.let { it as Map<*, *> } ?: return null

    // A missing theme key, a non-map value or a theme map that fails to parse all return null, so
    // Arguments is never built around a partial theme.
    val theme: Theme = map["theme"].takeIf { it is Map<*, *> }
        ?.let { themeMap ->
            themeMap as Map<*, *>
            Theme.themeFromMap(themeMap)
        } ?: return null

    return Arguments(theme = theme)
}

// Returns null as soon as any required entry is missing or has the wrong type
fun Theme.Companion.themeFromMap(map: Map<*, *>): Theme? {
    // Sizes must be boxed Doubles: an integer such as 16 fails the as? Double cast and rejects the
    // whole theme, while 16.0 passes.
    val categoryNameTextSize = map["categoryNameTextSize"] as? Double
        ?: return null
    val sourceTextSize = map["sourceTextSize"] as? Double ?: return null
    val titleTextSize = map["titleTextSize"] as? Double ?: return null
    val dateTextSize = map["dateTextSize"] as? Double ?: return null
    val editorsTextSize = map["editorsTextSize"] as? Double ?: return null
    // Colors are checked in declaration order, and the first one that is absent or unparsable
    // stops the rest.
    val iconColor = map.colorFromMap("iconColor") ?: return null
    val imageBackgroundColor = map.colorFromMap("imageBackgroundColor") ?: return null
    val sourceBackgroundColor = map.colorFromMap("sourceBackgroundColor") ?: return null
    val backgroundColor = map.colorFromMap("backgroundColor") ?: return null
    val categoryNameTextColor = map.colorFromMap("categoryNameTextColor") ?: return null
    val categoryNameUnderlineColor = map.colorFromMap("categoryNameUnderlineColor") ?: return null
    val sourceTextColor = map.colorFromMap("sourceTextColor") ?: return null
    val titleTextColor = map.colorFromMap("titleTextColor") ?: return null
    val dateTextColor = map.colorFromMap("dateTextColor") ?: return null
    val editorsTextColor = map.colorFromMap("editorsTextColor") ?: return null
    val textPlaceholderColor = map.colorFromMap("textPlaceholderColor") ?: return null

    // Only reached when all five sizes and eleven colors decoded; toFloat turns 16.0 into 16.0f.
    return Theme(
        categoryNameTextSize = categoryNameTextSize.toFloat(),
        sourceTextSize = sourceTextSize.toFloat(),
        titleTextSize = titleTextSize.toFloat(),
        dateTextSize = dateTextSize.toFloat(),
        editorsTextSize = editorsTextSize.toFloat(),
        iconColor = iconColor,
        imageBackgroundColor = imageBackgroundColor,
        sourceBackgroundColor = sourceBackgroundColor,
        backgroundColor = backgroundColor,
        categoryNameTextColor = categoryNameTextColor,
        categoryNameUnderlineColor = categoryNameUnderlineColor,
        sourceTextColor = sourceTextColor,
        titleTextColor = titleTextColor,
        dateTextColor = dateTextColor,
        editorsTextColor = editorsTextColor,
        textPlaceholderColor = textPlaceholderColor,
    )
}

// Each color is sent as a nested map and decoded into a color int
private fun Map<*, *>.colorFromMap(key: String): Int? {
    // A missing key or a non-map value yields null before the parser runs; otherwise the parser's
    // result is returned as is.
    return this[key]
        .takeIf { it is Map<*, *> }
        ?.let { it as Map<*, *> }
        ?.let {
            ColorMapParser.parseColor(it)
        }
}
