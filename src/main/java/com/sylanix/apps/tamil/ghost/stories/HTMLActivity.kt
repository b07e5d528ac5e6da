/*
 * Opens the URL from the notif_url extra, rewritten through serverUrl, in a full-screen WebView;
 * without that extra the view stays blank.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Shows the web page of a notification's html_link (extra notif_url). */
class HTMLActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        val url = intent.getStringExtra("notif_url")
        if (url != null) webView.loadUrl(serverUrl(url))
    }
}
