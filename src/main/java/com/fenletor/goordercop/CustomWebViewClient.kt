/*
 * Keeps navigation inside the WebView and logs each certificate error before the load is refused.
 * An untrusted authority is cancelled directly, and any other error goes to the default handling.
 */
package com.fenletor.goordercop

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.orhanobut.logger.Logger

class CustomWebViewClient(val webView: WebView) : WebViewClient() {

    // Force links to open within WebView
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no view or request, returning false lets the WebView load the URL itself. Otherwise
        // the URL is loaded here, and returning true marks the navigation as handled.
        view ?: return false
        request ?: return false
        view.loadUrl(request.url.toString())
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError) {
        Logger.e("SSL Error: $error")
        // No certificate error is accepted: an untrusted certificate authority cancels the load too
        val message: String = when (error.primaryError) {
            SslError.SSL_UNTRUSTED -> {
                handler?.cancel()
                "The certificate authority is not trusted."
            }
            else -> {
                super.onReceivedSslError(view, handler, error)
                "SSL Certificate error."
            }
        }
        Logger.e("SSL Error: $message")
    }
}
