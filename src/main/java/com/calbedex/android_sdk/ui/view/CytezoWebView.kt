package com.calbedex.android_sdk.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import app.story.CytezoJavaScriptInterface
import app.stories.VideoChromeClient

/**
 * The web view that shows story pages: JavaScript on, media may play without a gesture, black
 * video poster, and the page's bridge object injected under one fixed name.
 */
@SuppressLint("SetJavaScriptEnabled")
class CytezoWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        settings.javaScriptEnabled = true
        // Without DOM storage, pages that use localStorage fail.
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webChromeClient = VideoChromeClient()
    }

    /**
     * The page posts its actions to `window.CytezoBridge.executeAction(json)`.
     */
    @SuppressLint("JavascriptInterface")
    fun addJavascriptInterface(bridge: CytezoJavaScriptInterface) {
        // Pages reach the bridge as window.CytezoBridge; renaming JS_NAME breaks their calls.
        addJavascriptInterface(bridge, JS_NAME)
    }

    fun release() {
        // Stops loading and removes the bridge before destroy(); the view must not be used
        // afterwards.
        stopLoading()
        removeJavascriptInterface(JS_NAME)
        destroy()
    }

    companion object {
        const val JS_NAME = "CytezoBridge"
    }
}
