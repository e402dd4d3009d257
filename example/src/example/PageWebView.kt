package example

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWebView

/**
 * The WebView as the example's pages see it: Robolectric's shadow, which also keeps every URL that
 * the app loaded (pages and javascript: commands) and the JavaScript interfaces it added. The
 * WebViews that added one are the example's pages, numbered from 1.
 */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @RealObject
    private lateinit var realWebView: WebView
    val loadedUrls = mutableListOf<String>()
    val interfaces = mutableMapOf<String, Any>()

    @Implementation
    public override fun loadUrl(url: String) {
        super.loadUrl(url)
        // The add locks the list so URLs loaded from several threads are each kept.
        synchronized(loadedUrls) { loadedUrls += url }
    }

    @Implementation
    public override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaces[name] = obj
        // A WebView joins pages only at its first interface; its page number is its index plus
        // one.
        if (realWebView !in pages) pages += realWebView
    }

    companion object {
        val pages = mutableListOf<WebView>()

        /**
         * Robolectric calls this between tests; it clears the shared page list as well as the
         * shadow's own state.
         */
        @Resetter
        @JvmStatic
        fun resetPages() {
            ShadowWebView.reset()
            pages.clear()
        }
    }
}
