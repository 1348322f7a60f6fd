/*
 * Builds the kit's whole object graph in one constructor pass; most parts take this instance and
 * reach their neighbours through it.
 */
package pellevan.saykit.core

import adnetwork.AdNetwork
import android.content.Context
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration

/**
 * The kit: creates every part once and holds it. A caller loads ads into [adNetwork], sets the
 * rii config in [riiState] and uses [riiManager] and [adManager].
 */
class SayKitDependencies(
    context: Context,
    val randomPicker: Random = Random.Default
) : RiiContext {
    /**
     * Properties initialize top to bottom, so adNetwork must come before the auctions that take it
     * as a constructor argument; a property read before its own initializer runs is still null.
     */
    val adNetwork = AdNetwork()

    override val logger: Logger = LoggerImpl()
    override val analytics: Analytics = AnalyticsImpl(logger as LoggerImpl)
    override val appSettings: AppSettings =
        context.getSharedPreferences("saykit", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Main runs them all on the main looper, which the tests advance with idle.
     */
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override val currentDuration = CurrentDuration()
    override val timeDiffer = TimeDiffer(currentDuration)
    override val riiState: RiiState = RiiStateImpl()
    override val riiActions: RiiUiController = RiiUiControllerImpl(this)

    /**
     * Interstitial and rewarded bids share one auction, while offerwall bids are kept in their
     * own.
     */
    val adsAuction = AuctionImpl(adNetwork, AdType.Interstitial, AdType.Rewarded)
    val offerwallAuction = AuctionImpl(adNetwork, AdType.Offerwall)
    override val adProvider: AdController = AdControllerImpl(this)
    override val rewardStore: RewardStore = RewardStoreImpl(this)

    val bannerState: BannerState = BannerStateImpl(this)
    val remoteConfig: RemoteConfig = RemoteConfigImpl()
    val bannerCoordinator: AdBannerCoordinator = AdBannerCoordinatorImpl(this)

    val riiManager = RiiManager(this)
    val adManager = AdManager(this)
}
