/*
 * A WebViewClient that sends off-site links to an external app through the given activity. When
 * built with clearHistory true, it clears the WebView's history and cache after the first page
 * finishes. Unlike the client built in MainActivity.initView, it does not toggle a progress bar.
 */
package com.meltetor.mahanmk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewClientImpl(private val activity: Activity, val clearHistory:Boolean=false) : WebViewClient() {

    /**
     * Reset after the first finished page, so the clearing happens only once for each client.
     */
    var pendingClearHistory = clearHistory

    // Links outside the site are opened in an external app
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        if (!url.contains("careerportal.example")) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // True stops the WebView from loading the off-site URL itself.
            return  true
        }
        return false
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        if (pendingClearHistory){
            pendingClearHistory = false
            view?.clearHistory()
            view?.clearCache(true)
        }
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }


}
