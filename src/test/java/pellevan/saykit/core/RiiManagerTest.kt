/*
 * Tests whether RiiManager.showWithRii, on the real kit, shows the plain interstitial, hands an
 * offer to the UI, or reports why none appears. idle runs the main looper and advances the clock,
 * and logs reads the SayKit tag. CONFIG sets cpm ratio 0.5, a show limit of 3, a 60 s timeout and
 * one level_end placement.
 */
package pellevan.saykit.core

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.core.RiiUiControllerImpl.Event

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

fun logs(): List<String> = ShadowLog.getLogsForTag("SayKit").map { it.msg }

const val CONFIG = """{"cpm_ratio": 0.5, "show_limit": 3, "timeout_seconds": 60, "placements":
    {"level_end": {"popup_interval": 2, "popup_first": true, "title": "Double coins",
    "reward": {"reward_id": "coins", "amount": 50}}}}"""

@RunWith(RobolectricTestRunner::class)
class RiiManagerTest {

    private lateinit var kit: SayKitDependencies
    private val ui = mutableListOf<Event>()
    private var interstitialsClosed = 0
    private val onInterstitialClosed = SayKitInterstitialClosedCallback { interstitialsClosed++ }

    @Before
    fun setUp() {
        kit = SayKitDependencies(RuntimeEnvironment.getApplication())
        kit.scope.launch { (kit.riiActions as RiiUiControllerImpl).events.collect { ui += it } }
        idle()
    }

    private fun configure(config: String = CONFIG) {
        (kit.riiState as RiiStateImpl).config = RiiConfig(JSONObject(config))
    }

    /** Interstitial and rewarded ads of CPM 1 each; offerwall of CPM 10. */
    private fun loadAds(interstitial: Boolean = true, rewarded: Boolean = true, offerwallRevenue: Double = 0.01) {
        if (interstitial) kit.adNetwork.load(AdType.Interstitial.name, 0.001)
        if (rewarded) kit.adNetwork.load(AdType.Rewarded.name, 0.001)
        if (offerwallRevenue > 0) kit.adNetwork.load(AdType.Offerwall.name, offerwallRevenue)
    }

    /**
     * The tests read true as the plain interstitial shown, and false as an offer held or nothing
     * shown; idle delivers the emitted UI events.
     */
    private fun request(place: String? = "level_end"): Boolean =
        kit.riiManager.showWithRii(place, 0, onInterstitialClosed, null).also { idle() }

    /**
     * popup_first makes the first offer a popup carrying the reward amount 50 and the title, and
     * no interstitial closes while the offer waits.
     */
    @Test
    fun offerGoesToTheUi() {
        configure()
        loadAds()

        assertFalse(request())

        assertEquals(listOf(Event.Request("popup", 50, "Double coins"), Event.Shown(RiiUiType.Popup)), ui)
        assertTrue(logs().contains("[RiiManager] rii UI shown: type=popup"))
        assertEquals(0, interstitialsClosed)
        assertEquals("coins", kit.riiManager.pending?.reward?.rewardId())
    }

    /**
     * Rii is inactive with no config, with disabled set to 1, and for a place with no entry. Each
     * case shows the plain interstitial, so a new one is loaded before the next.
     */
    @Test
    fun withoutActiveRiiThePlainInterstitialShows() {
        loadAds()
        assertTrue(request())
        configure("""{"disabled": 1}""")
        kit.adNetwork.load(AdType.Interstitial.name, 0.001)
        assertTrue(request())
        configure()
        kit.adNetwork.load(AdType.Interstitial.name, 0.001)
        assertTrue(request("menu"))

        assertEquals(3, interstitialsClosed)
        assertEquals(
            listOf("config missing", "disabled", "missing placement config"),
            logs().filter { "rii not active" in it }.map { it.substringAfter(": ").substringBefore(",") }
        )
        assertTrue(ui.isEmpty())
    }

    /**
     * No ads gives NoFill, and the rewarded ad without an interstitial gives NoInterstitial. Once
     * the bare show uses up the rewarded ad, the plain interstitial shows with NoReward. Both
     * cases that lack the rewarded ad log ad_not_ready.
     */
    @Test
    fun missingAdsGiveTheirReasons() {
        configure()
        assertFalse(request())
        loadAds(interstitial = false)
        assertFalse(request())
        kit.adNetwork.show(AdType.Rewarded.name) {}
        kit.adNetwork.load(AdType.Interstitial.name, 0.001)
        assertTrue(request())

        assertEquals(1, interstitialsClosed)
        assertEquals(
            listOf(RiiNotShownReason.NoFill, RiiNotShownReason.NoInterstitial, RiiNotShownReason.NoReward)
                .map { Event.NotShown(it) },
            ui
        )
        assertEquals(2, logs().count { "event=ad_not_ready" in it && "param=Rewarded:level_end" in it })
    }

    /**
     * Offerwall revenue 0 loads no offerwall ad, and 0.004 gives one of CPM 4. Either way the
     * offer is refused as CpmCompare and the plain interstitial shows.
     */
    @Test
    fun adsEarningAsMuchAsTheOfferwallFallBack() {
        configure()
        loadAds(offerwallRevenue = 0.0)
        assertTrue(request())
        loadAds(offerwallRevenue = 0.004)
        assertTrue(request())

        assertEquals(List(2) { Event.NotShown(RiiNotShownReason.CpmCompare) }, ui)
        assertEquals(2, interstitialsClosed)
    }

    /**
     * The ads stay loaded while offers wait, so three requests show popup, icon and popup. The
     * fourth meets show_limit 3, reports ShowLimit and shows the plain interstitial.
     */
    @Test
    fun popupCadenceAndShowLimit() {
        configure()
        loadAds()

        repeat(3) { assertFalse(request()) }
        assertTrue(request())

        assertEquals(
            listOf(RiiUiType.Popup, RiiUiType.Icon, RiiUiType.Popup).map { Event.Shown(it) } +
                Event.NotShown(RiiNotShownReason.ShowLimit),
            ui.filter { it !is Event.Request }
        )
        assertEquals(1, interstitialsClosed)
    }

    /**
     * TIMEOUT plays the interstitial, so a request with a 30 s timeout fails as NoInterstitial.
     * Within the 60 s timeout_seconds, a timeout-0 request reports TimeoutLimit and shows the
     * plain interstitial. After 61 s the offer returns as the icon.
     */
    @Test
    fun cooldownAfterAnAdClosed() {
        configure()
        loadAds()
        request()
        kit.riiManager.handleAction(RiiAction.TIMEOUT.id)
        loadAds()

        assertFalse(kit.riiManager.showWithRii("level_end", 30, onInterstitialClosed, null))
        assertTrue(request())
        idle(61)
        loadAds()
        assertFalse(request())

        assertEquals(
            listOf(RiiNotShownReason.NoInterstitial, RiiNotShownReason.TimeoutLimit).map { Event.NotShown(it) },
            ui.filterIsInstance<Event.NotShown>()
        )
        assertEquals(Event.Shown(RiiUiType.Icon), ui.last())
        assertEquals(2, interstitialsClosed)
    }
}
