/*
 * Shows one URL in a CytezoWebView with a close button. Without a URL it finishes before its
 * layout is inflated. The web view it builds is released when the activity is destroyed.
 */
package com.calbedex.android_sdk.ui.view

import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.BaseActivity

/**
 * In-app browser for links opened from a story (WebViewLauncher); the URL comes in "extra_url".
 */
class WebViewActivity : BaseActivity() {
    private var webView: CytezoWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent?.getStringExtra("extra_url")
        // A missing extra finishes at once, so webView stays null and onDestroy skips the release.
        if (url == null) {
            finish()
            return
        }
        setContentView(R.layout.cytezo_activity_web_view)
        findViewById<View>(R.id.closeButton).setOnClickListener { closeScreen() }
        webView = findViewById<CytezoWebView>(R.id.webView).apply {
            // Setting a plain WebViewClient makes links load inside this view instead of being
            // handed to another app.
            webViewClient = WebViewClient()
            loadUrl(url)
        }
    }

    override fun onDestroy() {
        webView?.release()
        super.onDestroy()
    }
}
