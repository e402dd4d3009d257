/*
 * Intercepts WebView navigation and error callbacks for the player. Every link the page tries to
 * follow is handed to an external app through an ACTION_VIEW intent instead of being loaded in
 * this view. Load errors, HTTP errors and SSL errors are first logged, then wrapped in an action
 * object that carries this client as owner, and that object is queued on the main thread through
 * dispatchQueue. The page lifecycle callbacks only log and defer to the default behaviour.
 */
package com.dailymotion.player.android.sdk.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dailymotion.player.android.sdk.Logger
import com.dailymotion.player.android.sdk.MainThreadRunner

/**
 * callbacks is internal rather than private, so module code holding this client can reach the
 * host; nothing in this class calls it.
 */
internal class PlayerWebViewClient(
    private val dispatchQueue: MainThreadRunner,
    internal val callbacks: PlayerWebViewHost,
) : WebViewClient() {
    /**
     * Returning true for every request keeps the WebView from loading any navigation itself; a
     * null view or request is dropped without opening anything.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Logger.logDebug("shouldOverrideUrlLoading: request.url=${request?.url}")
        if (view != null && request != null) {
            openUrl(view.context, uri = request.url)
        }
        return true
    }

    /**
     * Pre-API-24 overload: as above, the link goes to an external app and true is returned, so
     * this WebView does not load it too.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.logDebug("shouldOverrideUrlLoading: url=$url")
        if (view != null && url != null) {
            openUrl(view.context, url = url)
        }
        return true
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        Logger.logDebug("onLoadResource: url=$url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.logDebug("onPageFinished: url=$url")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.logDebug("onPageStarted: url=$url")
    }

    /**
     * This is the deprecated pre-API-23 error callback. Its action is only queued below M, because
     * on newer devices the newer overload reports the error, and that overload's super call can
     * forward main-frame errors here, which would otherwise queue the same failure twice.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        val logMsg = buildString {
            appendLine("onReceivedError (api < 23) {")
            appendLine("\terrorCode=$errorCode")
            appendLine("\tdescription=$description")
            appendLine("\tfailingUrl=$failingUrl")
            appendLine("}")
        }
        Logger.logDebug(logMsg)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val action = WebViewErrorAction(
                owner = this,
                view = view,
                errorCode = errorCode,
                description = description,
                failingUrl = failingUrl,
            )
            dispatchQueue.runOnMainThread(action)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        val logMsg = buildString {
            appendLine("onReceivedError (api >= 23) {")
            appendLine("\trequest {")
            appendLine("\t\turl=${request?.url}")
            appendLine("\t\tmethod=${request?.method}")
            appendLine("\t}")
            appendLine("\terror {")
            // WebResourceError only offers errorCode and description from API 23, so they are read
            // under this check; on older devices the error block of the log stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                appendLine("\t\terrorCode=${error?.errorCode}")
                appendLine("\t\tdescription=${error?.description}")
            }
            appendLine("\t}")
            appendLine("}")
        }
        Logger.logDebug(logMsg)
        // This is the matching guard: below M the older overload queues the error instead, so each
        // failure yields one action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val action = WebResourceErrorAction(
                owner = this,
                view = view,
                request = request,
                error = error,
            )
            dispatchQueue.runOnMainThread(action)
        }
    }

    /**
     * This handles HTTP status errors for any request. Unlike the two error overloads it has no
     * version guard, so an action is queued on every API level.
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, response)
        val logMsg = buildString {
            appendLine("onReceivedHttpError {")
            appendLine("\trequest=${request?.url}")
            appendLine("\terror_status_code=${response?.statusCode}")
            appendLine("\terror_reason_phrase=${response?.reasonPhrase}")
            appendLine("}")
        }
        Logger.logDebug(logMsg)
        val action = WebResourceResponseAction(
            owner = this,
            view = view,
            request = request,
            response = response,
        )
        dispatchQueue.runOnMainThread(action)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        val logMsg = buildString {
            appendLine("onReceivedSslError {")
            appendLine("\thandler=$handler")
            appendLine("\terror {")
            appendLine("\t\tprimaryError=${error?.primaryError}")
            appendLine("\t\turl=${error?.url}")
            appendLine("\t\tcertificate {")
            appendLine("\t\tissuedTo=${error?.certificate?.issuedTo?.dName}")
            appendLine("\t\tissuedBy=${error?.certificate?.issuedBy?.dName}")
            appendLine("\t\t}")
            appendLine("\t}")
            appendLine("}")
        }
        Logger.logDebug(logMsg)
        // The SslErrorHandler is handed to the action together with the error, so the queued code
        // has it when it runs on the main thread.
        val action = SslErrorAction(
            owner = this,
            view = view,
            handler = handler,
            sslError = error,
        )
        dispatchQueue.runOnMainThread(action)
    }

    /**
     * Callers pass either url or uri. A non-blank url wins and is parsed; otherwise uri is used.
     * For example, a url of " " with a request uri falls back to that uri, and if both are null
     * the intent is started with no data.
     */
    private fun openUrl(
        context: Context,
        url: String? = null,
        uri: Uri? = null,
    ) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            if (url == null || url.isBlank() || url.isEmpty())
                uri?.let { intent.data = it }
            else
                intent.data = Uri.parse(url)
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, such as no app able to handle the link, is only logged, so it never
            // escapes into the WebView callback.
            Logger.logError("Failed to open due to reason=${e.localizedMessage}")
        }
    }
}
