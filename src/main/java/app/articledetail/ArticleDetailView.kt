/*
 * Builds the native article screen from an inflated view binding: header labels, an image, a
 * flexbox list of category names and a WebView for the body. The init block wires the category
 * list, the WebView and the image click once. After that, updateTheme restyles the existing views
 * and updateUI fills them from an ArticleViewModel. The WebView never follows a link by itself:
 * each URL is handed to shouldNavigateListener, and only a true reply loads it. The current theme
 * is state shared by updateTheme and the adapter's bind lambda, which reads it every time a row is
 * bound.
 */
package app.articledetail

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import databinding.ArticleDetailViewBinding
import databinding.CategoryItemBinding

class ArticleDetailView(context: Context) {

    private val viewBinding = ArticleDetailViewBinding.inflate(LayoutInflater.from(context))
    /**
     * Exposes the same binding instance, so callers reach the very views this class styles and
     * fills.
     */
    val binding: ArticleDetailViewBinding
        get() = viewBinding

    var onClickListener: (() -> Unit)? = null

    /**
     * Receives the clicked URL and a reply function; the page loads that URL only if the reply is
     * true.
     */
    var shouldNavigateListener: ((url: String, result: (shouldNavigate: Boolean?) -> Unit) -> Unit)? =
        null

    /**
     * Each bind reads the current theme, so a theme change shows on existing rows only after they
     * are rebound, which updateTheme forces.
     */
    private val adapter = GenericAdapter<String, ArticleViewHolder>(
        emptyList(),
        { inflater, parent ->
            ArticleViewHolder(inflater.inflate(R.layout.category_item, parent, false))
        },
        bindViewHolder = { _, view, categoryName, _ ->
            view.apply {
                val binding = CategoryItemBinding.bind(this)
                binding.categoryNameText.setText(categoryName)

                // At bind time the theme may still be null, in which case the row keeps the
                // layout's default colors and text size.
                theme.apply {
                    if (this != null) {
                        binding.categoryNameText.setTextColor(categoryNameTextColor)
                        binding.categoryNameText.setTextSize(categoryNameTextSize)
                        binding.underline.setBackgroundColor(categoryNameUnderlineColor)
                    }
                }
            }
        }
    )

    /**
     * Changed only through updateTheme, which also rebinds the category rows so they pick up the
     * new value.
     */
    var theme: Theme? = null
        private set

    private fun setSpinnerVisible(visible: Boolean) {
        viewBinding.spinnerHolder.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupRecyclerView() {
        viewBinding.apply {
            val layoutManager = FlexboxLayoutManager(categoryList.context)
            // The chips run in rows; the divider drawable spaces them.
            layoutManager.flexDirection = FlexDirection.ROW

            // Divider between the category items
            val divider = FlexboxItemDecoration(categoryList.context)

            divider.setDrawable(ResourcesCompat.getDrawable(categoryList.context.resources, R.drawable.category_divider, null))

            categoryList.apply {
                setLayoutManager(layoutManager)
                setAdapter(this@ArticleDetailView.adapter)
                addItemDecoration(divider)
            }
        }
    }

    var onPageFinished: (() -> Unit)? = null

    private fun setupClickListener() {
        viewBinding.apply {
            image.setOnClickListener { onClickListener?.invoke() }

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        viewBinding.webView.apply {
            // Together with the overview mode and wide viewport settings below, an initial scale
            // of 1 makes the page start zoomed out to the view's width.
            setInitialScale(1)
            settings.apply {
                loadWithOverviewMode = true
                useWideViewPort = true
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = true
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    onPageFinished?.invoke()
                }

                // Both overloads return true, so the WebView never loads a clicked link itself;
                // loading happens only through navigateToUrl's loadUrl after a true reply.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A null request or URL gives null here, and navigateToUrl ignores it.
                    request?.url?.toString().let { url ->
                        navigateToUrl(url)
                    }
                    return true
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    urlString: String?
                ): Boolean {
                    navigateToUrl(urlString)
                    return true
                }

            }

            MobileAds.registerWebView(this)
            CookieManager.getInstance()
                .setAcceptThirdPartyCookies(this, true)
        }
    }

    /**
     * With no listener set the click is dropped, since the WebView was already told not to follow
     * it. A false or null reply likewise leaves the current page in place.
     */
    private fun navigateToUrl(url: String?) {
        if (url != null) {
            if (shouldNavigateListener != null) {
                shouldNavigateListener?.also{block ->
                    block(url) { shouldNavigate ->
                        if (shouldNavigate == true) {
                            binding.webView.loadUrl(url)
                        }
                    }
                }
            }
        }
    }

    /**
     * Kotlin runs initializers in textual order, and this block comes after every property, so the
     * binding, adapter and listener fields all exist when setup runs.
     */
    init {
        setupRecyclerView()
        setupWebView()
        setupClickListener()
    }


    @SuppressLint("NotifyDataSetChanged")
    fun updateTheme(newTheme: Theme?) {
        System.out.println("onUpdateTheme $newTheme")
        theme = newTheme

        theme.apply {
            // This returns from updateTheme itself, so a null theme is stored but the current
            // styling stays and the rows are not rebound.
            if (this == null) return

            viewBinding.apply {
                sourceLabel.textSize = sourceTextSize
                titleLabel.textSize = titleTextSize
                dateLabel.textSize = dateTextSize
                editorsLabel.textSize = editorsTextSize
                image.setBackgroundColor(imageBackgroundColor)
                sourceLayout.setBackgroundColor(sourceBackgroundColor)
                contentLayout.setBackgroundColor(backgroundColor)
                spinnerHolder.setBackgroundColor(backgroundColor)
                webView.setBackgroundColor(backgroundColor)

                sourceLabel.setTextColor(sourceTextColor)
                titleLabel.setTextColor(titleTextColor)
                dateLabel.setTextColor(dateTextColor)
                editorsLabel.setTextColor(editorsTextColor)

                // Each child of the spinner holder is painted with the placeholder color.
                spinnerHolder.children.forEach {
                    it.setBackgroundColor(textPlaceholderColor)
                }
            }

            // Rebinds every category row so the bind lambda applies the new theme's color and
            // size.
            adapter.notifyDataSetChanged()
        }
    }

    fun updateUI(viewModel: ArticleViewModel) {
        // The image is cropped to the 1024 by 640 shape and only shrunk, never enlarged; load
        // failures are only printed.
        Picasso.get().load(viewModel.imageUrl)
            .resize(1024, 640).centerCrop().onlyScaleDown().into(viewBinding.image, object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }
        })

        viewBinding.apply {
            sourceLabel.text = viewModel.sourceText
            titleLabel.text = viewModel.title
            dateLabel.text = viewModel.dateText
            editorsLabel.text = viewModel.editorsText
            // Hidden when editorsText is null or empty.
            editorsLabel.visibility = if (viewModel.editorsText?.isNotEmpty() == true) View.VISIBLE else View.GONE


        }

        // Replaces the adapter's whole list in place; updateItems then notifies the adapter, which
        // rebinds every row.
        adapter.updateItems { list ->
            list.clear()
            list.addAll(viewModel.categoryNames)
        }

        // A null loading flag counts as false and hides the spinner.
        setSpinnerVisible(viewModel.loading ?: false)
    }


}
