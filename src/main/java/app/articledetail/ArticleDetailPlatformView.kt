package app.articledetail

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class ArticleDetailPlatformView(
    context: Context,
    id: Int,
    args: Any?,
    messenger: BinaryMessenger
) : PlatformView {

    /**
     * Applies the theme from the creation args before the view is shown; when args carry no valid
     * theme, updateTheme is called with null.
     */
    private val detailView: ArticleDetailView = ArticleDetailView(context).apply {
        Arguments.themeFromArguments(args)?.theme
            .also {
                this.updateTheme(newTheme = it)
            }
    }

    // One channel per platform view instance, keyed by the view id
    private val presenter: ArticleChannelHandler =
        ArticleChannelHandler(
            MethodChannel(
                messenger,
                "plugins.asiaone.com/article_detail_view_$id"
            )
        )

    init {
        init()
    }

    private fun init() {
        registerHandlers()
    }

    /**
     * Wires both directions: channel calls drive the webview and the view, and view events go back
     * out through the same channel.
     */
    private fun registerHandlers() {
        with(detailView.binding.webView) {
            // Channel load requests go straight to the webview's loadDataWithBaseURL.
            presenter.loadHtmlListener = this::loadDataWithBaseURL
        }
        presenter.updateUIListener = detailView::updateUI
        presenter.updateThemeListener = detailView::updateTheme
        detailView.onClickListener = presenter::notifyImageTap
        detailView.shouldNavigateListener = presenter::sendShouldNavigate
        detailView.onPageFinished = presenter::notifyWebviewFinishLoading
    }

    /**
     * Flutter embeds the binding root, not the ArticleDetailView object itself.
     */
    override fun getView(): View = detailView.binding.root

    override fun dispose() {
        presenter.dispose()
        detailView.binding.webView.destroy()
    }
}
