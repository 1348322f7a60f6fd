/*
 * Exercises the offline ad under Robolectric by collecting each ad's events into a list, calling
 * show on a host activity, and then building the AdActivity from the intent the host recorded.
 * Each test drives that screen's WebView through its "SayPromo" JavaScript bridge. The assertions
 * check the asset paths, the settings JSON, the order of events and the shared AdScreenDataManager
 * data. tearDown resets that shared data so one test's displayed ad cannot affect the next test.
 */
package pellevan.saypromo

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pellevan.saypromo.SayPromoOfflineAd.Event
import pellevan.saypromo.manager.AdScreenDataManager
import pellevan.saypromo.screen.AdActivity

@RunWith(RobolectricTestRunner::class)
class SayPromoOfflineAdTest {

    /**
     * setup() runs the full create, start and resume cycle, so show can launch activities from the
     * host and the shadow records each one.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Unconfined starts each collector at once on the calling thread, so events emitted during a
     * call are already in the list when the next line runs.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        scope.cancel()
        // A screen left displayed here would make the next test's show fail the way the second ad
        // does in secondAdIsRefusedWhileTheFirstIsDisplayed.
        AdScreenDataManager.clear()
    }

    private fun create(mode: SayPromoOfflineAdMode, events: MutableList<Event>) =
        createOfflineAd(SayPromoOfflineAdParams(mode, 5)).also { ad ->
            scope.launch { ad.events.collect { events += it } }
        }

    private fun openScreen(): ActivityController<AdActivity> {
        // Each call consumes one recorded start, so every show needs exactly one openScreen to
        // pair with it.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(AdActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(AdActivity::class.java, intent).setup()
    }

    private val ActivityController<AdActivity>.web: WebView
        get() = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun WebView.call(method: String, vararg args: String): Any? {
        val bridge = shadowOf(this).getJavascriptInterface("SayPromo")
        // Reflection picks the first method with the given name, so the number of args passed must
        // match that method's parameters.
        val call = bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }
        return call.invoke(bridge, *args)
    }

    @Test
    fun showsInTheAdScreenAndReportsItsEvents() {
        val events = mutableListOf<Event>()
        val ad = create(SayPromoOfflineAdMode.Simple, events)

        ad.show(host)
        val screen = openScreen()
        val template = JSONObject(screen.web.call("getTemplateSettings") as String)
        val creative = JSONObject(screen.web.call("getCreativeSettings") as String)
        // action and openLink emit Action and then Click, and openLink also starts an ACTION_VIEW
        // intent from the screen.
        screen.web.call("action")
        screen.web.call("openLink", "https://studio.example/")
        ad.pause()
        ad.resume()
        // hide finishes the screen and emits Hidden.
        ad.hide()

        assertEquals("file:///android_asset/offline/index.html", shadowOf(screen.web).lastLoadedUrl)
        assertNotNull(host.assets.open("offline/index.html"))
        for (path in listOf(template.getString("endcardPath"), template.getString("videoPath"))) {
            // Template paths are relative to the offline folder, so
            // "./resources/playable_empty.html" opens as "offline/resources/playable_empty.html".
            assertNotNull(host.assets.open("offline/" + path.removePrefix("./")))
        }
        assertEquals("./resources/playable_empty.html", template.getString("endcardPath"))
        assertEquals(5, creative.getInt("videoTimer"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen.get()).nextStartedActivity.action)
        assertTrue(shadowOf(screen.web).wasOnPauseCalled() && shadowOf(screen.web).wasOnResumeCalled())
        assertTrue(screen.get().isFinishing)
        assertEquals(listOf(Event.Displayed, Event.Action, Event.Click, Event.Hidden), events)
    }

    @Test
    fun eventsArriveOnlyWhileDisplayed() {
        val events = mutableListOf<Event>()
        val ad = create(SayPromoOfflineAdMode.Interactive, events)

        ad.show(host)
        val closed = openScreen()
        val template = JSONObject(closed.web.call("getTemplateSettings") as String)
        closed.web.call("close")
        // This comes after close has hidden the ad, so it must emit nothing, which the event list
        // confirms.
        closed.web.call("action")
        ad.show(host)
        // Destroying the screen without hide emits Destroyed and leaves AdScreenDataManager.data
        // null.
        openScreen().destroy()
        ad.hide()

        // Interactive mode selects the buttons endcard, while Simple selects playable_empty.
        assertEquals("./resources/playable_buttons.html", template.getString("endcardPath"))
        assertTrue(closed.get().isFinishing)
        assertEquals(listOf(Event.Displayed, Event.Hidden, Event.Displayed, Event.Destroyed), events)
        assertNull(AdScreenDataManager.data)
    }

    @Test
    fun secondAdIsRefusedWhileTheFirstIsDisplayed() {
        val firstEvents = mutableListOf<Event>()
        val secondEvents = mutableListOf<Event>()
        val first = create(SayPromoOfflineAdMode.Simple, firstEvents)
        val second = create(SayPromoOfflineAdMode.Simple, secondEvents)

        first.show(host)
        openScreen()
        // A show while another ad is displayed emits an Error holding an IllegalStateException.
        second.show(host)
        second.hide()
        // The refused ad's hide must not clear the data of the ad that is still shown.
        assertNotNull(AdScreenDataManager.data)
        first.hide()
        // Once the first ad is hidden, the second ad can be displayed.
        second.show(host)
        openScreen()

        assertEquals(listOf(Event.Displayed, Event.Hidden), firstEvents)
        assertTrue((secondEvents.first() as Event.Error).throwable is IllegalStateException)
        assertEquals(Event.Displayed, secondEvents.drop(1).single())
    }
}
