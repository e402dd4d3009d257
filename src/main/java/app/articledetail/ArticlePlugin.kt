package app.articledetail

class ArticlePlugin(): xd.a_2 {
    override fun m(binding: xd.a_2.b_2) {
        val messenger = binding.b();
        // The same factory, with a null second argument, serves every view made under this view
        // type ID.
        val sharedFlutterViewFactory = ArticleDetailPlatformViewFactory(messenger, null);
        // The view type string must match exactly the one the Dart side uses to create this
        // platform view.
        binding.d()
            .a("plugins.asiaone.com/article_detail_view", sharedFlutterViewFactory);
    }

    override fun p(binding: xd.a_2.b_2) {

    }

}
