package example

import facebook.FacebookPlugin

/** Registers every plugin in the build, as a Flutter app's generated registrant does. */
object GeneratedPluginRegistrant {
    fun registerWith(engine: ExampleEngine) {
        engine.add(FacebookPlugin())
    }
}
