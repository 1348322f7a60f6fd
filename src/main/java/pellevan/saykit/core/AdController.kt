package pellevan.saykit.core

import adnetwork.AdNetwork
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback

enum class AdType { Interstitial, Rewarded, Offerwall }

interface AdController

sealed interface RewardedStatus
object RewardedReady : RewardedStatus
object RewardedNotReady : RewardedStatus

/**
 * Shows the ads loaded into the ad network.
 */
class AdControllerImpl(val context: SayKitDependencies) : AdController {

    private val network: AdNetwork
        get() = context.adNetwork

    private var lastInterstitialClosedAt: Duration? = null

    /**
     * Ready when an interstitial is loaded and [timeout] seconds have passed since the last one
     * closed; a timeout of zero or less means no wait.
     */
    fun isInterstitialReady(place: String?, timeout: Long): Boolean {
        val closedAt = lastInterstitialClosedAt
        val waited = timeout <= 0 || closedAt == null ||
            context.timeDiffer.getDiff(closedAt) >= timeout.seconds
        return waited && network.loaded(AdType.Interstitial.name).isNotEmpty()
    }

    fun showInterstitial(
        place: String?,
        timeout: Long,
        isRii: Boolean,
        callback: SayKitInterstitialClosedCallback?
    ): Boolean {
        if (!isInterstitialReady(place, timeout)) return false
        return network.show(AdType.Interstitial.name) {
            lastInterstitialClosedAt = context.currentDuration.value
            callback?.invoke()
        }
    }

    /**
     * With no rewarded ad loaded, the callback runs at once as not completed.
     */
    fun showRewarded(
        place: String?,
        isOfferwall: Boolean,
        isRii: Boolean,
        callback: SayKitRewardedClosedCallback?
    ) {
        val shown = network.show(AdType.Rewarded.name) { completed -> callback?.invoke(completed) }
        if (!shown) callback?.invoke(false)
    }

    fun rewardedStatus(place: String?, isRii: Boolean): RewardedStatus =
        if (network.loaded(AdType.Rewarded.name).isEmpty()) RewardedNotReady else RewardedReady

    fun reportNotReady(type: AdType, placementKey: String) {
        context.analytics.track("ad_not_ready", param = "${type.name}:$placementKey")
    }
}

/**
 * Bids of the ads of [types] that the ad network holds loaded; each ad's revenue is the revenue
 * of one impression. Loaded ads there never expire and are never loading, so both flags of
 * [activeBids] change nothing.
 */
class AuctionImpl(private val network: AdNetwork, private vararg val types: AdType) {
    class Price(val amount: Double)
    class Bid(val price: Price)
    class ActiveBids(val bids: List<Bid>)

    fun activeBids(includeExpired: Boolean, includeLoading: Boolean): ActiveBids? =
        types.flatMap { network.loaded(it.name) }
            .map { Bid(Price(it.revenue)) }
            .takeIf { it.isNotEmpty() }
            ?.let(::ActiveBids)
}

/**
 * The CPM of an impression worth [amount].
 */
fun cpmOf(amount: Double): Double = amount * 1000

interface RewardStore

/**
 * Keeps the granted total of each reward id in the kit's AppSettings.
 */
class RewardStoreImpl(val context: SayKitDependencies) : RewardStore {
    fun grant(reward: RiiReward) {
        val key = "rii_reward_" + reward.rewardId()
        val settings = context.appSettings
        settings.edit().putLong(key, settings.getLong(key, 0L) + reward.amount()).apply()
    }
}
