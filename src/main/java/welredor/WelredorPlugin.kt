/*
 * Registers both host APIs on the engine's messenger when attached, and clears their channel
 * handlers when detached.
 */
package welredor

import io.flutter.embedding.engine.plugins.FlutterPlugin

class WelredorPlugin: FlutterPlugin {
  lateinit var welredorApi: WelredorHostApiImpl
  lateinit var pageTrackersApi: PageTrackersHostApiImpl

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {   
    val context = binding.applicationContext
    val binaryMessenger = binding.binaryMessenger

    welredorApi = WelredorHostApiImpl.create(context, binaryMessenger)
    // Every attach passes the same lazily created PageTrackers instance, so stored trackers stay
    // across a detach and reattach.
    pageTrackersApi = PageTrackersHostApiImpl.create(context, binaryMessenger, PageTrackers.instance)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    WelredorHostApi.setUp(binding.binaryMessenger, null)
    PageTrackersHostApi.setUp(binding.binaryMessenger, null)
  }
}
