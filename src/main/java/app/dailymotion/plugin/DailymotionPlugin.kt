/*
 * Registers the Dailymotion player view factory with the Flutter engine and keeps track of the
 * current activity for it. The factory's lambdas read the lifecycle and fragmentActivity fields.
 * onAttachedToActivity sets these fields and onDetachedFromActivity clears them, so a lookup made
 * while no activity is attached returns null. Configuration changes reuse the same detach and
 * attach paths.
 */
package app.dailymotion.plugin

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter

class DailymotionPlugin : FlutterPlugin, ActivityAware {
    private var fragmentActivity: FragmentActivity? = null
    private var lifecycle: Lifecycle? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This view type string must match the one the Dart side uses to create the platform view.
        binding.platformViewRegistry.registerViewFactory(
            "plugins.asiaone.com/asiaone_dailymotion/dailymotion_player_view",
            DailymotionPlayerViewFactory(
                binding.binaryMessenger,
                view = null,
                getLifecycle = { lifecycle },
                getActivity = { fragmentActivity }
            )
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
        // Null when the host activity is not a FragmentActivity, even though the lifecycle above
        // is still set.
        fragmentActivity = binding.activity as? FragmentActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        lifecycle = null
        fragmentActivity = null
    }
}
