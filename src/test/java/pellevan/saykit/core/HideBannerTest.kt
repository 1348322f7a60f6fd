/*
 * Expects hideBanner, run on the kit's real objects under Robolectric, to only log while ads are
 * uninitialized. Once they are, it should clear every banner flag, log the coordinator hide and
 * track one hide event, at most once per banner interval. With the banner disabled remotely, it
 * should clear only the request.
 */
package pellevan.saykit.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HideBannerTest {

    private val kit = SayKitDependencies(RuntimeEnvironment.getApplication())
    private val state = kit.bannerState as BannerStateImpl
    private val coordinator = kit.bannerCoordinator as AdBannerCoordinatorImpl

    /**
     * Sets every flag the hide should clear, so each reset can be checked.
     */
    private fun showBanner() {
        state.requested = true
        state.visible = true
        coordinator.shown = true
        coordinator.shownState.value = true
    }

    private fun hideEvents() = logs().count { "event=hide_banner" in it }

    @Test
    fun hidesTheBannerOnceAdsAreInitialized() {
        showBanner()
        kit.adManager.hideBanner()
        assertTrue(state.requested && coordinator.shownState.value)
        assertEquals(listOf("[AdManager][hideBanner] ads are not initialized"), logs())

        kit.adNetwork.initialize()
        kit.adManager.hideBanner()

        assertFalse(state.requested || state.visible || coordinator.shown || coordinator.shownState.value)
        assertTrue(logs().contains("[AdBannerCoordinator][hide]"))
        assertEquals(1, hideEvents())
    }

    @Test
    fun hideIsTrackedOncePerInterval() {
        kit.adNetwork.initialize()
        kit.adManager.hideBanner()
        // idle advances the clock that CurrentDuration reads. 29 s after the first hide is still
        // within the 30 s bannerEventInterval, so there is no second event; 2 s more makes 31 s,
        // which is past it.
        idle(29)
        kit.adManager.hideBanner()
        assertEquals(1, hideEvents())
        idle(2)
        kit.adManager.hideBanner()
        assertEquals(2, hideEvents())
    }

    @Test
    fun disabledBannerOnlyClearsTheRequest() {
        kit.adNetwork.initialize()
        (kit.remoteConfig as RemoteConfigImpl).config = RemoteConfigImpl.Config(disableBanner = true)
        showBanner()

        kit.adManager.hideBanner()

        assertFalse(state.requested)
        assertTrue(state.visible && coordinator.shown && coordinator.shownState.value)
        assertFalse(logs().contains("[AdBannerCoordinator][hide]"))
    }
}
