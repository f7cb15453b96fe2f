package br.com.dravilor.athenatv

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Runs the callback when the main page fails to load, then keeps the default handling.
 */
class OnReceivedErrorWebViewClient(private val function: () -> Unit) : WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // This overload also fires for failed subresources, which leave the page shown.
        if (request?.isForMainFrame == true) function()
        super.onReceivedError(view, request, error)
    }
}
