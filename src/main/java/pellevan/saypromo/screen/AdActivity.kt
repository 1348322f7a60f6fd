/*
 * Shows the held ad in a WebView. onCreate takes the data AdScreenDataManager holds, loads its
 * page from assets or app storage, and gives the page a bridge for settings, closing, actions and
 * links. Lifecycle moments go to the data's AdScreenApi. An OfflineAd api also gets this activity
 * as its controller, so it can hide, pause or resume the screen.
 */
package pellevan.saypromo.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import pellevan.saypromo.SayPromoThrowable
import pellevan.saypromo.manager.AdScreenDataManager
import pellevan.saypromo.manager.ContentSource
import pellevan.saypromo.offline.OfflineAd
import pellevan.saypromo.offline.OfflineAdActivityController

fun createAdActivityIntent(activity: Activity): Intent = Intent(activity, AdActivity::class.java)

/**
 * The ad screen: shows the held ad content in a WebView. The page reads the settings and calls
 * back through the `SayPromo` JavaScript object.
 */
class AdActivity : Activity(), OfflineAdActivityController {

    private var webView: WebView? = null
    private var api: AdScreenApi? = null
    private var displayedReported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no held data the screen closes at once and reports nothing to any api.
        val data = AdScreenDataManager.data ?: return finish()
        api = data.api
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = true
        web.addJavascriptInterface(Bridge(data), "SayPromo")
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures count as ad errors; a failed image or script inside the
                // page is ignored.
                if (request.isForMainFrame) {
                    data.api.onError(SayPromoThrowable.Web(error.description.toString()))
                }
            }
        }
        setContentView(web)
        webView = web
        (data.api as? OfflineAd)?.setActivityController(this)
        // Storage content resolves to a file named by resourceId under the app's private files
        // directory.
        web.loadUrl(
            when (val source = data.contentSource) {
                is ContentSource.Assets -> "file:///android_asset/${source.assetPath}"
                is ContentSource.Storage -> "file://" + File(filesDir, source.resourceId).path
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after every return to the screen; the flag limits onDisplayed to the first
        // time.
        if (!displayedReported) {
            displayedReported = true
            api?.onDisplayed()
        }
    }

    override fun onDestroy() {
        webView?.destroy()
        api?.onDestroyed()
        super.onDestroy()
    }

    // runOnUiThread lets an ad call these from any thread: the block runs at once on the UI thread
    // and is posted otherwise.
    override fun hide() = runOnUiThread { finish() }

    override fun resume() = runOnUiThread { webView?.onResume() }

    override fun pause() = runOnUiThread { webView?.onPause() }

    private inner class Bridge(private val data: AdScreenDataManager.Data) {
        @JavascriptInterface
        fun getCreativeSettings(): String = data.creativeSettingsJson

        @JavascriptInterface
        fun getTemplateSettings(): String = data.templateSettingsJson

        @JavascriptInterface
        fun close() {
            // Bridge calls arrive on a WebView background thread, hence the hop to the UI thread
            // before finish. onHidden goes out first, and onDestroyed follows later from
            // onDestroy.
            data.api.onHidden()
            runOnUiThread { finish() }
        }

        @JavascriptInterface
        fun action() = data.api.onAction()

        @JavascriptInterface
        fun openLink(url: String) {
            data.api.onOpenLink()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
