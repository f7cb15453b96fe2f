package br.com.dravilor.athenatv

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Runs the callback on every reported error, then keeps the default handling.
 */
class OnReceivedErrorWebViewClient(private val function: () -> Unit) : WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // This overload also fires for failed subresources, not only the main page.
        function()
        super.onReceivedError(view, request, error)
    }
}
