/*
 * When attached to a Flutter engine, registers one shared article detail view factory under a
 * fixed view type id; detaching does nothing.
 */
package app.articledetail

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ArticlePlugin(): FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val sharedFlutterViewFactory = ArticleDetailPlatformViewFactory(binding.binaryMessenger, null);
        binding.platformViewRegistry
            .registerViewFactory("plugins.asiaone.com/article_detail_view", sharedFlutterViewFactory);
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

}
