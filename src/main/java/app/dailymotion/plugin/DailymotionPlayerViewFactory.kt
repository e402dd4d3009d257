/*
 * Builds one DailymotionPlayerViewController for each platform view that Flutter asks for, passing
 * along the view id, the creation arguments decoded by StandardMessageCodec and the messenger. The
 * lifecycle and activity arrive as lambdas, so the controller gets whatever values exist when it
 * calls them, not values fixed when the factory was built.
 */
package app.dailymotion.plugin

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.asiaone.asiaone_dailymotion.DailymotionPlayerViewController
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class DailymotionPlayerViewFactory(
        private val messenger: BinaryMessenger,
        private val view: View?,
        private val getLifecycle: () -> Lifecycle?,
        private val getActivity: () -> FragmentActivity?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(
            context: Context,
            viewId: Int,
            args: Any?
    ): PlatformView = DailymotionPlayerViewController(
            context,
            viewId,
            args = args as Map<String, Any>?,
            messenger,
            getLifecycle,
            getActivity
    )
}
