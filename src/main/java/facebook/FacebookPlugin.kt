package facebook

import xd.a_2

class FacebookPlugin : a_2 {
    private lateinit var controller: FacebookController

    override fun m(binding: a_2.b_2) {
        // Creating the controller also registers it on every host channel.
        controller = FacebookController.create(binding.a(), binding.b())
    }

    override fun p(binding: a_2.b_2) {
        // Passing null unregisters all three channel handlers.
        FacebookHostApi.setUp(binding.b(), null)
    }
}
