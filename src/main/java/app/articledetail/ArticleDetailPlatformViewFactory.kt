/*
 * Builds a fresh ArticleDetailPlatformView for each Flutter platform-view request. Creation args
 * are decoded with StandardMessageCodec, then handed over with the view id and the shared
 * messenger.
 */
package app.articledetail

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ArticleDetailPlatformViewFactory(
    private val messenger: BinaryMessenger,
    private val containerView: View?
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Each view id gets its own view instance and so its own id-named method channel.
        return ArticleDetailPlatformView(
            context = context,
            id = viewId,
            args = args,
            messenger = messenger
        )
    }
}
