/*
 * Tests CatalogueManager under Robolectric. init stores a trimmed base URL and a cache flag. show
 * starts PelleVanCatalogueActivity with the trimmed placement and params as intent extras. That
 * activity loads the base URL with a placement query and a URL-encoded params query into a
 * WebView. The WebView's "PelleVanCatalogue" bridge forwards page events to the registered
 * callback.
 */
package pellevan.shared.platform

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pellevan.shared.activity.PelleVanCatalogueActivity
import pellevan.shared.catalogue.CatalogueInitializer

@RunWith(RobolectricTestRunner::class)
class CatalogueManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clearing the shared state makes each test start uninitialized, which
        // blankAndMissingInput relies on.
        CatalogueInitializer.state = null
    }

    private fun showAndOpen(placement: String, params: String?): Pair<Intent, PelleVanCatalogueActivity> {
        // The Application context has no task, so the launch needs FLAG_ACTIVITY_NEW_TASK, which
        // the first test checks.
        CatalogueManager.show(app, placement, params)
        val intent = shadowOf(app).nextStartedActivity
        return intent to Robolectric.buildActivity(PelleVanCatalogueActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsThePlacementAndForwardsPageEvents() {
        val received = mutableListOf<String>()
        // The surrounding spaces are trimmed and the trailing slash is kept, so queries are
        // appended as "/?placement=".
        CatalogueManager.init(app, "  https://catalogue.test/  ", false)
        CatalogueManager.setEventCallback(object : CatalogueManager.EventCallback {
            override fun onEvent(name: String, extra1: String) {
                received += "$name:$extra1"
            }
        })

        // " shop " reaches the intent and the URL as "shop".
        val (intent, screen) = showAndOpen(" shop ", "{\"level\":3}")
        val web = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("PelleVanCatalogue")
        // getMethod requires the exact (String, String) signature, unlike a lookup by name only.
        bridge.javaClass.getMethod("onEvent", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, "purchase", "gold_pack")

        assertEquals("shop", intent.getStringExtra("key_placement"))
        assertEquals("{\"level\":3}", intent.getStringExtra("key_params"))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Params are URL-encoded, so {"level":3} becomes %7B%22level%22%3A3%7D.
        assertEquals(
            "https://catalogue.test/?placement=shop&params=%7B%22level%22%3A3%7D",
            shadowOf(web).lastLoadedUrl
        )
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
        assertEquals(listOf("purchase:gold_pack"), received)
    }

    @Test
    fun blankAndMissingInput() {
        // Before init, show still starts the activity, but the activity finishes at once.
        val (_, notInitialized) = showAndOpen("shop", null)
        assertTrue(notInitialized.isFinishing)

        assertThrows(IllegalArgumentException::class.java) { CatalogueManager.init(app, "  ", false) }
        CatalogueManager.init(app, "https://catalogue.test/", true)
        // A blank base URL or a blank placement is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CatalogueManager.show(app, " ", null) }
        // Blank params count as absent, so there is no extra and no params query.
        val (intent, screen) = showAndOpen("shop", "  ")
        val web = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        assertNull(intent.getStringExtra("key_params"))
        assertEquals("https://catalogue.test/?placement=shop", shadowOf(web).lastLoadedUrl)
        // Passing true as init's third argument selects LOAD_NO_CACHE, while false keeps
        // LOAD_DEFAULT.
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
    }
}
