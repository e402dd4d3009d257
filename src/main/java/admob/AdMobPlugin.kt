package admob

import android.app.Activity

class AdMobPlugin: xd.a_2, yd.a_2 {
  private var activity: Activity? = null

  private var bannerFactory: AdmobPlugin? = null
  private var nativeFactory: PrebidController? = null
  private var interstitialFactory: InterstitialAdController? = null
  override fun f(binding: yd.c_2) {
    activity = binding.f()
  }

  override fun g(binding: yd.c_2) {
    activity = binding.f()
  }

  override fun m(binding: xd.a_2.b_2) {
    // The banner view factory is registered before the controllers, under the view type the Dart
    // side uses.
    binding.d().a("plugins.asiaone.com/asiaone_admob/banner_view", BannerViewPlatformViewFactory(binding.b(),null))


    bannerFactory = AdmobPlugin.create(binding.a(),binding.b())
    // The activity is passed as a lambda so the controller sees the current one, which may be null
    // while detached.
    interstitialFactory = InterstitialAdController.create(binding.a(),{activity},binding.b())
    nativeFactory = PrebidController.create(binding.a(),binding.b())

  }

  override fun n() {
    // Dropping the reference avoids holding an activity that is being destroyed or recreated.
    activity = null
  }


  override fun k() {
    activity = null
  }

  /**
   * Passing null to setUp removes each channel handler when the engine detaches.
   */
  override fun p(binding: xd.a_2.b_2) {
    AsiaoneAdmobHostApi.setUp(binding.b(),null)
    HostApi.setUp(binding.b(),null)
    PrebidHostApi.setUp(binding.b(),null)
  }
}
