/*
 * Opens the catalogue in a WebView. The URL stored by CatalogueInitializer gets the placement and
 * any params from the intent as query parameters, and caching follows the stored flag. Events the
 * page sends through the bridge go to CatalogueManager's event callback.
 */
package pellevan.shared.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import pellevan.shared.catalogue.CatalogueInitializer
import pellevan.shared.platform.CatalogueManager

/**
 * The catalogue screen: loads the initialized catalogue URL for a placement in a WebView. The
 * page sends its events through the `PelleVanCatalogue` JavaScript object.
 */
class PelleVanCatalogueActivity : Activity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until initialize has run there is no URL, so the screen closes at once.
        val state = CatalogueInitializer.state ?: return finish()
        val url = Uri.parse(state.url).buildUpon()
            .appendQueryParameter("placement", intent.getStringExtra("key_placement"))
        intent.getStringExtra("key_params")?.let { url.appendQueryParameter("params", it) }

        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // LOAD_NO_CACHE always fetches from the network; LOAD_DEFAULT may serve cached copies.
        web.settings.cacheMode =
            if (state.enableCache) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
        web.addJavascriptInterface(Bridge(), "PelleVanCatalogue")
        setContentView(web)
        webView = web
        web.loadUrl(url.build().toString())
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    private class Bridge {
        @JavascriptInterface
        fun onEvent(name: String, extra1: String?) {
            // A null extra reaches the callback as an empty string, and with no callback set the
            // event is dropped.
            CatalogueManager.getEventCallback()?.onEvent(name, extra1.orEmpty())
        }
    }
}
