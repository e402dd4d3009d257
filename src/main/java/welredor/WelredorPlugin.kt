package welredor

import xd.a_2

class WelredorPlugin: a_2 {
  lateinit var welredorApi: WelredorHostApiImpl
  lateinit var pageTrackersApi: PageTrackersHostApiImpl

  /**
   * Creating each implementation also registers its channel handlers on the messenger.
   */
  override fun m(binding: a_2.b_2) {   
    val context = binding.a()
    val binaryMessenger = binding.b()

    welredorApi = WelredorHostApiImpl.create(context, binaryMessenger)
    pageTrackersApi = PageTrackersHostApiImpl.create(context, binaryMessenger, PageTrackers.instance)
  }

  /**
   * Clears both channel handlers; the shared PageTrackers map is not emptied here.
   */
  override fun p(binding: a_2.b_2) {
    WelredorHostApi.setUp(binding.b(), null)
    PageTrackersHostApi.setUp(binding.b(), null)
  }
}
