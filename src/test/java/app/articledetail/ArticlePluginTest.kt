/*
 * Tests the article detail platform view through a fake Flutter engine. The view is created with a
 * theme, and that opens a method channel named after the view type plus the view id. invoke plays
 * the Dart side: it sends a call on that channel, idles the main looper so the handler can reply,
 * and returns the reply. Child views are looked up by their resource id names, and WebView
 * behaviour is checked through Robolectric shadows.
 */
package app.articledetail

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import example.DartCodec
import example.ExampleApp
import example.MethodResult
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticlePluginTest {
    private val app = ExampleApp(out = {})
    /**
     * The view type with "_1" appended, matching the view id 1 passed to createView.
     */
    private val channel = "plugins.asiaone.com/article_detail_view_1"

    /**
     * Splits a packed colour into its channels and fixes alpha at 255, so every theme colour is
     * opaque.
     */
    private fun color(c: Int) = mapOf("red" to Color.red(c), "green" to Color.green(c), "blue" to Color.blue(c), "alpha" to 255)

    /**
     * Text sizes are doubles (12.0). The bad-arguments test shows that an Int size is refused.
     * Foreground keys take the text colour and the three background keys take the background
     * colour.
     */
    private fun theme(text: Int, background: Int) =
        listOf("categoryNameTextSize", "sourceTextSize", "titleTextSize", "dateTextSize", "editorsTextSize").associateWith { 12.0 } +
            listOf("iconColor", "sourceTextColor", "titleTextColor", "dateTextColor", "editorsTextColor", "categoryNameTextColor",
                "categoryNameUnderlineColor", "textPlaceholderColor").associateWith { color(text) } +
            listOf("imageBackgroundColor", "sourceBackgroundColor", "backgroundColor").associateWith { color(background) }

    /**
     * The creation parameters are encoded with the Dart codec, the same form the engine would
     * receive from Dart.
     */
    private val root: View = app.engine.createView(
        "plugins.asiaone.com/article_detail_view", 1, DartCodec.encodeMessage(mapOf("theme" to theme(Color.BLACK, Color.WHITE)))
    ).view

    /**
     * Resolves the id name at run time. The !! fails the test if the layout has no view with that
     * name.
     */
    private fun <T : View> view(name: String): T = root.findViewById<T>(root.resources.getIdentifier(name, "id", root.context.packageName))!!

    /**
     * The reply is read only after idling, because the handler answers on the main looper.
     */
    private fun invoke(method: String, arguments: Any?): MethodResult? {
        val reply = app.dart.invoke(channel, method, arguments)
        app.idle()
        return reply.value
    }

    @Test
    fun creatingAViewAppliesItsThemeAndOpensItsChannel() {
        assertEquals(Color.BLACK, view<TextView>("titleLabel").currentTextColor)
        assertEquals(Color.WHITE, (view<View>("contentLayout").background as ColorDrawable).color)
        assertTrue(app.engine.hasHandler(channel))
    }

    @Test
    fun disposingTheViewClosesItsChannelAndDestroysItsWebView() {
        val webView = view<WebView>("webView")
        // Disposing view 1 both unregisters the channel handler and destroys the WebView found
        // before disposal.
        app.engine.disposeView(1)
        assertFalse(app.engine.hasHandler(channel))
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun loadHtmlLoadsItIntoTheWebView() {
        assertEquals(MethodResult.Success(null), invoke("loadHTMLStringWithBaseURL", mapOf("string" to "<p>A</p>", "baseUrl" to "https://a.test/")))
        val loaded = shadowOf(view<WebView>("webView")).lastLoadDataWithBaseURL
        // The base URL and the HTML string are passed to loadDataWithBaseURL unchanged.
        assertEquals("https://a.test/" to "<p>A</p>", loaded.baseUrl to loaded.data)
    }

    @Test
    fun updateUIFillsTheHeaderAndHidesThePlaceholder() {
        // A local file URL lets the image load without network access.
        val image = "file://" + File("example/article.png").absolutePath
        val model = mapOf("title" to "T", "sourceText" to "S", "dateText" to "D", "editorsText" to "E", "imageUrl" to image,
            "categoryNames" to listOf("A", "B", "C"), "loading" to false)
        assertEquals(MethodResult.Success(null), invoke("updateUI", mapOf("viewModel" to model)))
        // Picasso loads the image on its own threads
        repeat(50) { if (view<ImageView>("image").drawable == null) app.idle(100) }

        // Each label shows its own field of the view model. The order follows the label names, not
        // the map.
        assertEquals(listOf("S", "T", "D", "E"), listOf("sourceLabel", "titleLabel", "dateLabel", "editorsLabel").map { view<TextView>(it).text.toString() })
        // One list child is created per category name, so three names give 3 children.
        assertEquals(3, view<RecyclerView>("categoryList").childCount)
        assertNotNull(view<ImageView>("image").drawable)
        // "loading" set to false hides the spinner holder.
        assertEquals(View.GONE, view<View>("spinnerHolder").visibility)
    }

    @Test
    fun updateThemeAppliesItsColours() {
        // updateTheme swaps the colours: white text and a black background replace the theme given
        // at creation.
        assertEquals(MethodResult.Success(null), invoke("updateTheme", mapOf("theme" to theme(Color.WHITE, Color.BLACK))))
        assertEquals(Color.WHITE, view<TextView>("sourceLabel").currentTextColor)
        assertEquals(Color.BLACK, (view<View>("sourceLayout").background as ColorDrawable).color)
    }

    @Test
    fun badArgumentsAnswerTheirErrorsAndUnknownMethodsNotImplemented() {
        // A missing "string" argument answers error code "-10", and so does a missing viewModel.
        assertEquals("-10", (invoke("loadHTMLStringWithBaseURL", mapOf("baseUrl" to "https://a.test/")) as MethodResult.Error).code)
        assertEquals("-10", (invoke("updateUI", emptyMap<String, Any>()) as MethodResult.Error).code)
        // Map plus pair replaces titleTextSize with the Int 12, which is enough to make
        // updateTheme fail with "-10".
        val intSizes = theme(Color.WHITE, Color.BLACK) + ("titleTextSize" to 12)
        assertEquals("-10", (invoke("updateTheme", mapOf("theme" to intSizes)) as MethodResult.Error).code)
        // A method name the plugin does not handle answers NotImplemented rather than an error.
        assertEquals(MethodResult.NotImplemented, invoke("scroll", null))
    }

    @Test
    fun aTapOnTheImageAndAFinishedPageReachDart() {
        view<ImageView>("image").performClick()
        val web = view<WebView>("webView")
        shadowOf(web).webViewClient.onPageFinished(web, "https://a.test/")
        app.idle()
        // Filters to this channel because the fake Dart side records calls from every channel.
        assertEquals(listOf("onImageTap", "onWebviewFinishLoading"), app.dart.received.filter { it.first == channel }.map { (it.second as MethodCall).method })
    }

    @Test
    fun aLinkIsFollowedOnlyWhenDartAnswersTrue() {
        val web = view<WebView>("webView")
        val client = shadowOf(web).webViewClient
        app.dart.answer(channel, "webviewShouldNavigate", false)
        // shouldOverrideUrlLoading returns true at once and asks Dart first. The page loads later,
        // only after Dart answers true, which is why each check idles first.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://a.test/no"))
        app.idle()
        // After a false answer nothing is loaded.
        assertNull(shadowOf(web).lastLoadedUrl)
        app.dart.answer(channel, "webviewShouldNavigate", true)
        client.shouldOverrideUrlLoading(web, "https://a.test/yes")
        app.idle()
        assertEquals("https://a.test/yes", shadowOf(web).lastLoadedUrl)
    }
}
