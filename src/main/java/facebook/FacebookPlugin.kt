/*
 * The plugin entry point. Attaching to an engine creates the controller and registers its
 * channels. Detaching clears the handlers by setting up with null.
 */
package facebook

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FacebookPlugin : FlutterPlugin {
    private lateinit var controller: FacebookController

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        controller = FacebookController.create(binding.applicationContext, binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        FacebookHostApi.setUp(binding.binaryMessenger, null)
    }
}
