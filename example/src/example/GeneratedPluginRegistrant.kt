package example

import admob.AdMobPlugin
import app.articledetail.ArticlePlugin
import app.dailymotion.plugin.DailymotionPlugin
import facebook.FacebookPlugin
import welredor.WelredorPlugin

/** Registers every plugin in the build, as a Flutter app's generated registrant does. */
object GeneratedPluginRegistrant {
    /**
     * Each call adds a new instance of every plugin, in this order.
     */
    fun registerWith(engine: ExampleEngine) {
        engine.add(FacebookPlugin())
        engine.add(AdMobPlugin())
        engine.add(ArticlePlugin())
        engine.add(DailymotionPlugin())
        engine.add(WelredorPlugin())
    }
}
