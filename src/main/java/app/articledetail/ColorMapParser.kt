/*
 * Packs integer red, green, blue and alpha entries into an ARGB color int, returning null if any
 * entry is missing or not an Int.
 */
package app.articledetail

import android.graphics.Color

class ColorMapParser {
    companion object {
        fun parseColor(map: Map<*, *>): Int? {
            val red = map["red"] as? Int ?: return null
            val green = map["green"] as? Int ?: return null
            val blue = map["blue"] as? Int ?: return null
            val alpha = map["alpha"] as? Int ?: return null

            return Color.argb(alpha, red, green, blue)
        }
    }
}
