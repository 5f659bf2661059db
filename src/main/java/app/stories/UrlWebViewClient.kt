/*
 * Routes links tapped in a story WebView and reports when a page finishes loading. Both
 * shouldOverrideUrlLoading overloads pass a Uri to handleUrl, which sends web links to
 * WebViewActivity or an external viewer, mail and phone links to their apps, and other schemes to
 * any app that resolves them. A null result hands the URL back to the WebView's default handling.
 * In onPageFinished, the pageVisible flag decides whether the story is resumed before
 * onFinishLoading runs.
 */
package app.stories

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import oa.LinkBehaviour
import unnamed.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal class UrlWebViewClient(
    private val context: Context,
    private var presentationBehaviour: LinkBehaviour,
    private val onFinishLoading: () -> Unit
) : WebViewClient() {

    /**
     * Set by setPageVisible and read in onPageFinished. It starts false, so a page that finishes
     * before any call is not resumed.
     */
    private val pageVisible = AtomicBoolean(false)

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleUrl(Uri.parse(url)) ?: super.shouldOverrideUrlLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return handleUrl(request?.url) ?: super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Returns true once the link has been dispatched here. It returns null when the Uri is null or
     * no app resolves an unknown scheme, so callers fall back to super. For example, an https link
     * with IN_APP_BROWSER opens WebViewActivity, while a play.google.com/store/apps link goes to
     * an ACTION_VIEW intent.
     */
    private fun handleUrl(uri: Uri?): Boolean? {
        val url = uri?.toString()
        return when (uri?.scheme) {
            "http", "https" -> {
                Logger.log("Open web page: $url")
                // launch this url either inside the SDK's web view activity or via intent.
                // Also it can open a native app if google store url is provided.
                if (presentationBehaviour == LinkBehaviour.IN_APP_BROWSER
                    && url != null
                    && !url.contains("play.google.com/store/apps")
                ) {
                    // If starting WebViewActivity throws, the link goes to an external viewer
                    // instead.
                    try {
                        WebViewLauncher(context).openUrl(url)
                    } catch (e: Exception) {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // On API 30 and above, this flag makes the start fail with
                        // ActivityNotFoundException unless a default handler exists. startIntent
                        // catches that exception.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            intent.flags =
                                intent.flags or Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
                        }
                        startIntent(intent)
                    }
                } else {
                    startIntent(Intent(Intent.ACTION_VIEW, uri))
                }
                // Returns true whatever startIntent reports, so the WebView does not load web
                // links itself.
                true
            }
            "mailto" -> {
                val email = url?.removePrefix("mailto:")
                Logger.log("Send Mail: $email")
                startIntent(Intent(Intent.ACTION_SENDTO, uri))
                true
            }
            "tel" -> {
                val phone = url?.removePrefix("tel:")
                Logger.log("Start Dialer: $phone")
                startIntent(Intent(Intent.ACTION_DIAL, uri))
                true
            }
            else -> {
                uri?.let {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.data = uri
                    // The activity starts only if some app resolves the intent. Otherwise null
                    // lets the WebView handle the URL.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                        true
                    } else {
                        null
                    }
                }
            }
        }
    }

    private fun startIntent(intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (ex: ActivityNotFoundException) {
            Logger.log("No activity that can handle this intent: $ex")
            false
        }
    }

    fun setPageVisible(isPageVisible: Boolean) {
        pageVisible.set(isPageVisible)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.log("URL: $url; isPageVisible: ${pageVisible.get()}")
        // The script resumes the story and shows its controls only when the page is marked
        // visible. onFinishLoading runs in both cases.
        if (pageVisible.get()) {
            view?.evaluateJavascript(
                "window.cytezo.helpers.resumeStoryAndShowControls()"
            ) { result -> logJsResult(result) }
        }
        onFinishLoading()
    }

    private fun logJsResult(result: String?) {
        Logger.log("TOGGLE PLAYING - resumeStory() - result: $result")
    }

}
