/*
 * Exercises RiiManager.handleAction on an offer that is already pending. kitWithOffer builds a kit
 * whose UI events are collected, sets CONFIG, loads one ad of each type and requests an rii show
 * on level_end. It then clears the recorded UI events, so each test sees only what its own actions
 * cause.
 */
package pellevan.saykit.core

import org.robolectric.RuntimeEnvironment
import kotlin.random.Random
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.saykit.core.RiiUiControllerImpl.Event

/** Hands out the given values as random picks, and records the bound each was asked under. */
class FixedPicks(vararg values: Int) : Random() {
    private val next = values.iterator()
    val bounds = mutableListOf<Int>()
    /**
     * Other Random calls draw zero bits, and running out of values throws, so an unplanned extra
     * pick fails the test.
     */
    override fun nextBits(bitCount: Int) = 0
    override fun nextInt(until: Int) = next.next().also { bounds += until }
}

@RunWith(RobolectricTestRunner::class)
class RiiActionTest {

    private val ui = mutableListOf<Event>()
    private val completions = mutableListOf<Boolean>()
    private var interstitialsClosed = 0

    private fun kitWithOffer(picker: Random = Random.Default): SayKitDependencies {
        val kit = SayKitDependencies(RuntimeEnvironment.getApplication(), picker)
        // The collector starts on the main dispatcher; idle runs it so it is subscribed before
        // showWithRii emits.
        kit.scope.launch { (kit.riiActions as RiiUiControllerImpl).events.collect { ui += it } }
        idle()
        (kit.riiState as RiiStateImpl).config = RiiConfig(JSONObject(CONFIG))
        kit.adNetwork.load(AdType.Interstitial.name, 0.001)
        kit.adNetwork.load(AdType.Rewarded.name, 0.001)
        kit.adNetwork.load(AdType.Offerwall.name, 0.01)
        kit.riiManager.showWithRii(
            "level_end",
            0,
            SayKitInterstitialClosedCallback { interstitialsClosed++ },
            SayKitRewardedClosedCallback { completions += it }
        )
        idle()
        ui.clear()
        return kit
    }

    private fun total(kit: SayKitDependencies, rewardId: String) =
        kit.appSettings.getLong("rii_reward_$rewardId", 0)

    /**
     * The premium click is expected to play the loaded rewarded ad to completion and add the
     * placement's 50 coins to AppSettings under rii_reward_coins. It should also track
     * sk_rii_reward and announce the claim to the UI.
     */
    @Test
    fun premiumClickGrantsTheReward() {
        val kit = kitWithOffer()

        kit.riiManager.handleAction(RiiAction.PREMIUM_CLICK.id)
        idle()

        assertEquals(listOf(true), completions)
        assertEquals(50, total(kit, "coins"))
        assertTrue(logs().contains("[Analytics] event=sk_rii_reward value=50 param=coins"))
        assertEquals(listOf(Event.RewardClaimed("coins")), ui)
        assertTrue(kit.adNetwork.loaded(AdType.Rewarded.name).isEmpty())
    }

    @Test
    fun lootboxPicksByWeight() {
        // In the weighted box the weights 3, 1 and 0 sum to 4, hence bound 4: pick 2 lands in
        // gems' slots 0 to 2, and pick 3 in coins' slot 3. The unweighted box asks under bound 2,
        // its item count, and pick 1 lands on keys despite its weight of 0. Each round loads a
        // fresh rewarded ad because the click uses one up.
        val picks = FixedPicks(2, 3, 0, 1)
        val kit = SayKitDependencies(RuntimeEnvironment.getApplication(), picks)
        val weighted = """{"type": "lootbox", "items": [{"reward_id": "gems", "amount": 5, "weight": 3},
            {"reward_id": "coins", "amount": 100, "weight": 1}, {"reward_id": "keys", "amount": 1, "weight": 0}]}"""
        val unweighted = """{"type": "lootbox", "items": [{"reward_id": "gems", "amount": 5},
            {"reward_id": "keys", "amount": 1, "weight": 0}]}"""

        for (lootbox in listOf(weighted, weighted, unweighted, unweighted, """{"type": "lootbox", "items": []}""")) {
            kit.riiManager.pending = PendingRii("level_end", 0, RiiReward(JSONObject(lootbox)), null, null)
            kit.adNetwork.load(AdType.Rewarded.name, 0.001)
            kit.riiManager.handleAction(RiiAction.PREMIUM_CLICK.id)
        }

        assertEquals(listOf(4, 4, 2, 2), picks.bounds)
        assertEquals(5 + 5, total(kit, "gems"))
        assertEquals(100, total(kit, "coins"))
        assertEquals(1, total(kit, "keys"))
        assertEquals(7, total(kit, ""))
    }

    /**
     * The shown and regular-click actions leave the offer pending, and the unknown id only logs.
     * One interstitial closes and no rewarded completion is recorded, so the final premium click
     * finds no offer and the rewarded ad stays loaded.
     */
    @Test
    fun actionBranches() {
        val kit = kitWithOffer()

        kit.riiManager.handleAction(RiiAction.POP_UP_SHOWN.id)
        kit.riiManager.handleAction(RiiAction.REGULAR_CLICK.id)
        assertNotNull(kit.riiManager.pending)
        kit.riiManager.handleAction(42)
        kit.riiManager.handleAction(RiiAction.TIMEOUT.id)
        kit.riiManager.handleAction(RiiAction.PREMIUM_CLICK.id)
        idle()

        assertNull(kit.riiManager.pending)
        assertEquals(1, interstitialsClosed)
        assertTrue(completions.isEmpty())
        assertEquals(1, kit.adNetwork.loaded(AdType.Rewarded.name).size)
        assertEquals(
            listOf("sk_rii_pop_up_shown value=1", "sk_rii_regular_click value=null", "sk_rii_timeout value=null"),
            logs().filter { "event=sk_rii" in it }.map { it.substringAfter("event=").substringBefore(" param") }
        )
        assertTrue(logs().contains("[RiiManager][handleAction] unknown action=42"))
    }
}
