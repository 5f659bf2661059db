// Stand-in for FullStory's Android agent (com.fullstory.FS), which no reachable registry serves: only the calls the project makes, each doing what the call it replaces does.
package com.fullstory;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLConnection;

public final class FS {
    private FS() {
    }

    /** Session capture is FullStory's service; there is nothing to start here. */
    public static void init(Application application, Context base) {
    }

    public static int log_d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int log_i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int log_e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int log_e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    /** Capturing a WebView's content is FullStory's service; the view is left as it is. */
    public static void trackWebView(WebView webView) {
    }

    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static URLConnection urlconnection_wrapInstance(URLConnection connection) {
        return connection;
    }
}
