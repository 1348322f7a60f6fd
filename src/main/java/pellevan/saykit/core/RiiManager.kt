/*
 * Decides, for each interstitial request, whether to offer a rewarded ad in its place. showWithRii
 * falls back to a plain interstitial when config is missing, disabled or has no placement, when
 * rewarded fill is missing, or when the CPM ratio, show limit or cooldown rules out the offer;
 * otherwise it stores a PendingRii and asks the UI for a popup or an icon. The UI answers through
 * handleAction, which consumes the pending offer and shows either the interstitial or the rewarded
 * ad. Closing either ad sets lastShownAt for the cooldown, and a completed rewarded ad grants the
 * placement's reward, rolling a lootbox entry first.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.util.isEmpty

class RiiManager(
    kit: SayKitDependencies
) : RiiController, RiiContext {

    /**
     * Every overridden RiiContext property below forwards to this object, so the manager exposes
     * the same dependencies it was built with.
     */
    val context: RiiContext = kit

    override val riiState: RiiState
        get() = context.riiState
    override val riiActions: RiiUiController
        get() = context.riiActions
    override val logger: Logger
        get() = context.logger
    override val analytics: Analytics
        get() = context.analytics
    override val appSettings: AppSettings
        get() = context.appSettings
    override val scope: CoroutineScope
        get() = context.scope
    override val currentDuration: CurrentDuration
        get() = context.currentDuration
    override val timeDiffer: TimeDiffer
        get() = context.timeDiffer
    override val adProvider: AdController
        get() = context.adProvider
    override val rewardStore: RewardStore
        get() = context.rewardStore

    /**
     * Counts offers that passed every check in showWithRii; it is compared with showLimit and
     * drives the popup cadence, and it is never reset here.
     */
    var showCount: Int = 0
    /**
     * Set when either ad closes; while it is null the cooldown check in showWithRii is skipped.
     */
    var lastShownAt: Duration? = null
    /**
     * The offer awaiting a UI action; handleAction clears it before showing an ad, so a repeated
     * action for the same offer does nothing.
     */
    var pending: PendingRii? = null

    fun showInterstitial(pendingRii: PendingRii) {
        (context.adProvider as AdControllerImpl).showInterstitial(
            pendingRii.place,
            pendingRii.timeout,
            false,
            SayKitInterstitialClosedCallback { onInterstitialClosed(pendingRii) }
        )
    }

    fun showRewarded(pendingRii: PendingRii) {
        (context.adProvider as AdControllerImpl).showRewarded(
            pendingRii.place,
            false,
            true,
            SayKitRewardedClosedCallback { completed -> onRewardedClosed(pendingRii, completed) }
        )
    }

    private fun onInterstitialClosed(pendingRii: PendingRii) {
        lastShownAt = context.currentDuration.value
        pendingRii.interstitialCallback?.invoke()
    }

    private fun onRewardedClosed(
        pendingRii: PendingRii,
        completed: Boolean
    ) {
        lastShownAt = context.currentDuration.value

        pendingRii.rewardedCallback?.invoke(completed)

        // Both callbacks above run on every close, but the reward is granted only when the
        // rewarded ad completed.
        if (completed) {
            val store = (context.rewardStore as RewardStoreImpl)
            var reward = pendingRii.reward
            if (reward.type() == RiiRewardType.Lootbox) {
                // Weighted selection from lootbox: higher weight = higher chance
                val picker = store.context.randomPicker
                val entries = reward.items() ?: emptyList()
                reward = if (entries.isNotEmpty()) {
                    // Null or negative weights count as 0, so such entries can never be picked by
                    // the cumulative scan.
                    val weights = entries.map { (it.weight() ?: 0).coerceAtLeast(0) }
                    val totalWeight = weights.sum()
                    // With weights [3, 0, 5] the cumulative sums are 3, 3, 8: a threshold of 2
                    // picks index 0 and 5 picks index 2, while the zero-weight entry is skipped
                    // because its sum equals the one before it.
                    val selectedIdx = if (totalWeight > 0) {
                        val threshold = picker.nextInt(totalWeight)
                        var cumulative = 0
                        // Defaults to the last entry in case the threshold is not below the total.
                        var idx = weights.lastIndex
                        for (i in weights.indices) {
                            cumulative += weights[i]
                            if (threshold < cumulative) {
                                idx = i
                                break
                            }
                        }
                        idx
                    } else {
                        // When every weight is zero, any entry may be chosen with equal chance.
                        picker.nextInt(entries.size)
                    }
                    entries[selectedIdx]
                } else {
                    RiiReward(7)
                }
            }
            store.grant(reward)
            store.context.analytics.track(
                "sk_rii_reward",
                value = reward.amount(),
                param = reward.rewardId()
            )
            val riiUi = context.riiActions as RiiUiControllerImpl
            val rewardId = reward.rewardId()
            // The UI is told about the claim from its own scope, so this close handler does not
            // wait for it.
            riiUi.context.scope.launch { riiUi.notifyRewardClaimed(rewardId) }
        }
    }

    fun reportNotShown(
        reason: RiiNotShownReason
    ) {
        (logger as LoggerImpl).info(
            "[RiiManager] rii not shown: reason=${reason.reason}"
        )
        // Launched so the caller does not wait for the UI notification.
        scope.launch {
            riiActions.notifyNotShown(reason)
        }
    }

    fun reportShown(
        type: RiiUiType
    ) {
        (logger as LoggerImpl).info(
            "[RiiManager] rii UI shown: type=${type.type}"
        )
        scope.launch {
            riiActions.notifyShown(type)
        }
    }

    /**
     * Returns the interstitial result when it falls back, and false when nothing is shown or when
     * the offer UI is requested, since the ad is then shown later by handleAction.
     */
    fun showWithRii(
        place: String?,
        timeout: Long,
        onInterstitialClosed: SayKitInterstitialClosedCallback?,
        onRewardedClosed: SayKitRewardedClosedCallback?
    ): Boolean {

        val rii = (context.riiState as RiiStateImpl).config

        if (rii == null) {
            (context.logger as LoggerImpl).info("[RiiManager] interstitial, rii not active: config missing, place=$place")
            return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
        }

        val isRiiDisabled = rii.disabled()

        if (isRiiDisabled != null && isRiiDisabled.asBoolean()) {
            (context.logger as LoggerImpl).info("[RiiManager] interstitial, rii not active: disabled, place=$place")
            return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
        }

        val placementRii = rii.placement(place)
        if (placementRii == null) {
            (context.logger as LoggerImpl).info("[RiiManager] interstitial, rii not active: missing placement config, place=$place")
            return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
        }

        val isInterstitialReady = (context.adProvider as AdControllerImpl).isInterstitialReady(place, timeout)
        val adController = context.adProvider as AdControllerImpl
        val loadedRewarded = adController.rewardedStatus(place, true)
        if (loadedRewarded is RewardedNotReady) {
            // Builds the key for the not-ready report: a null place gives "ad_rewarded_null", a
            // blank place gives "ad_rewarded_empty", and any other place is reported trimmed.
            val placementKey = if (place == null) {
                "ad_rewarded_null"
            } else {
                val trimmed = place.trim()
                if (trimmed.isEmpty()) "ad_rewarded_empty" else trimmed
            }
            adController.reportNotReady(AdType.Rewarded, placementKey)
        }
        val isRewardedReady = loadedRewarded is RewardedReady

        // Without an interstitial there is nothing to fall back to, so both of these branches
        // return false without showing any ad.
        if (!isInterstitialReady && !isRewardedReady) {
            reportNotShown(RiiNotShownReason.NoFill)
            return false
        }

        if (!isInterstitialReady) {
            reportNotShown(RiiNotShownReason.NoInterstitial)
            return false
        }

        // Only the rewarded ad is missing, so the plain interstitial is shown.
        if (!isRewardedReady) {
            reportNotShown(RiiNotShownReason.NoReward)
            return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
        }

        val activeOfferwall = ((context.adProvider as AdControllerImpl).context.offerwallAuction as AuctionImpl)
            .activeBids(false, false)
        // Sums the CPM of all active bids; a null auction result counts as 0.
        val activeOfferwallCpm = activeOfferwall?.bids?.sumOf { cpmOf(it.price.amount) } ?: 0.0

        val activeAds = ((context.adProvider as AdControllerImpl).context.adsAuction as AuctionImpl)
            .activeBids(false, false)
        val activeAdsCpm = activeAds?.bids?.sumOf { cpmOf(it.price.amount) } ?: 0.0

        // A zero offerwall CPM also falls back, which avoids the division; for example, ads 3.0,
        // offerwall 2.0 and cpmRatio 1.5 gives 1.5 >= 1.5, so the interstitial is shown.
        if (activeOfferwallCpm <= 0.0 || activeAdsCpm / activeOfferwallCpm >= rii.cpmRatio()) {
            reportNotShown(RiiNotShownReason.CpmCompare)
            return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
        }

        // A showLimit of 0 or less never matches the range; a limit of 3 blocks once showCount
        // reaches 3.
        if (rii.showLimit() in 1..showCount) {
            reportNotShown(RiiNotShownReason.ShowLimit)
            return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
        }

        val lastShownAt = lastShownAt
        // The cooldown applies only when timeoutSeconds is positive and some ad has already
        // closed.
        if (rii.timeoutSeconds() > 0 && lastShownAt != null) {
            val diff = context.timeDiffer.getDiff(lastShownAt)
            if (diff < rii.timeoutSeconds().seconds) {
                reportNotShown(RiiNotShownReason.TimeoutLimit)
                return (context.adProvider as AdControllerImpl).showInterstitial(place, timeout, false, onInterstitialClosed)
            }
        }

        // Incremented before the popup check, so the first offer is evaluated with showCount 1.
        showCount++

        val stateImpl = context.riiState as RiiStateImpl
        // forcePopup is a one-shot flag, cleared here whether or not it was set.
        val forcePopup = stateImpl.forcePopup
        stateImpl.forcePopup = false

        // With popupInterval 3 and popupFirst true, popups fall on showCount 1, 4, 7; with
        // popupFirst false, on 3, 6, 9; with an interval of 0 or less, only the first offer is a
        // popup and only when popupFirst is true.
        val showPopup = forcePopup || if (placementRii.popupInterval() <= 0) {
            placementRii.popupFirst() && showCount == 1
        } else {
            (showCount - (if (placementRii.popupFirst()) 1 else 0)) % placementRii.popupInterval() == 0
        }

        val showType = if (showPopup) RiiUiType.Popup else RiiUiType.Icon

        // Replaces any earlier pending offer that never got a UI action.
        this.pending = PendingRii(
            place,
            timeout,
            placementRii.reward(),
            onInterstitialClosed,
            onRewardedClosed
        )

        val riiUi = context.riiActions as RiiUiControllerImpl
        riiUi.context.scope.launch {
            riiUi.requestRiiUi(
                type = showType.type,
                rewardValue = placementRii.rewardAmount(),
                rewardPlacementTitle = placementRii.title()
            )
        }

        reportShown(showType)

        return false
    }

    fun handleAction(actionId: Int) {
        // Actions arriving while no offer is pending are ignored.
        val pending = pending ?: return

        val action = RiiAction.entries.find { it.id == actionId }

        if (action == null) {
            (logger as LoggerImpl).warn(
                "[RiiManager][handleAction] unknown action=${actionId}"
            )
            return
        }

        // POP_UP_SHOWN and REGULAR_CLICK only track and keep the offer pending; TIMEOUT and
        // PREMIUM_CLICK clear it before showing their ad.
        when (action) {
            RiiAction.POP_UP_SHOWN -> {
                analytics.track("sk_rii_pop_up_shown", value = 1L)
            }
            RiiAction.TIMEOUT -> {
                analytics.track("sk_rii_timeout")
                this.pending = null
                showInterstitial(pending)
            }
            RiiAction.REGULAR_CLICK -> {
                analytics.track("sk_rii_regular_click")
            }
            RiiAction.PREMIUM_CLICK -> {
                analytics.track("sk_rii_premium_click")
                this.pending = null
                showRewarded(pending)
            }
        }
    }
}
