/*
 * Holds the size kind string that AdSizeFactory matches for adaptive banners.
 */
package admob

class AdSizeConstants {
    companion object {
        val adaptiveBannerType: String = "ADAPTIVE_BANNER"
    }
}
