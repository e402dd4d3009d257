/*
 * Connects the plugin to the Flutter engine and activity lifecycle. On engine attach it registers
 * the banner view factory and builds `AdmobPlugin`, `InterstitialAdController` and
 * `PrebidController` on one shared binary messenger. On engine detach it clears the
 * `AdmobHostApi`, `HostApi` and `PrebidHostApi` handlers. The activity callbacks set and clear the
 * current activity, so it is null between a detach and the next attach.
 */
package admob

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class AdMobPlugin: FlutterPlugin, ActivityAware {
  private var activity: Activity? = null

  private var admobApi: AdmobPlugin? = null
  private var prebidController: PrebidController? = null
  private var interstitialController: InterstitialAdController? = null
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    binding.platformViewRegistry.registerViewFactory("plugins.asiaone.com/asiaone_admob/banner_view", BannerViewPlatformViewFactory(binding.binaryMessenger,null))


    admobApi = AdmobPlugin.create(binding.applicationContext,binding.binaryMessenger)
    // The controller gets a lambda instead of the activity, so each call reads the field at that
    // moment and may see null.
    interstitialController = InterstitialAdController.create(binding.applicationContext,{activity},binding.binaryMessenger)
    prebidController = PrebidController.create(binding.applicationContext,binding.binaryMessenger)

  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }


  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    AdmobHostApi.setUp(binding.binaryMessenger,null)
    HostApi.setUp(binding.binaryMessenger,null)
    PrebidHostApi.setUp(binding.binaryMessenger,null)
  }
}
