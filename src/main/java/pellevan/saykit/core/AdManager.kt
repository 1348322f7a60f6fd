/*
 * Holds the kit's ad and banner state. AdManager reports whether the ad network is initialized,
 * and logs a warning naming the calling method when it is not. The banner request and visibility
 * flags, the last hide time, the remote banner switch and the coordinator's shown flag are plain
 * mutable fields that callers and tests read and set directly.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow

class AdManager(val context: SayKitDependencies) {
    val bannerEventInterval: Duration = 30.seconds

    /**
     * False, with a log line, until the ads are initialized.
     */
    fun checkReady(method: String): Boolean {
        if (context.adNetwork.initialized) return true
        (context.logger as LoggerImpl).warn("[AdManager][$method] ads are not initialized")
        return false
    }
}

interface BannerState

class BannerStateImpl(val context: SayKitDependencies) : BannerState {
    var requested: Boolean = false
    var visible: Boolean = false
    /**
     * Starts at minus infinity, so the first hide is always tracked.
     */
    var lastHideEventAt: Duration = -Duration.INFINITE
}

interface RemoteConfig

class RemoteConfigImpl : RemoteConfig {
    data class Config(val disableBanner: Boolean = false)

    var config = Config()
}

interface AdBannerCoordinator

class AdBannerCoordinatorImpl(val context: SayKitDependencies) : AdBannerCoordinator {
    var shown: Boolean = false
    val shownState = MutableStateFlow(false)
}
