/*
 * Hides the banner: clears the requested flag, tracks "hide_banner" at most once per
 * bannerEventInterval, and, unless remote config disables banners, marks the banner state
 * invisible and resets the coordinator's shown flag and its observable shownState.
 */
package pellevan.saykit.core

fun AdManager.hideBanner() {
    if (!checkReady("hideBanner")) {
        return
    }

    val bannerState = context.bannerState as BannerStateImpl
    bannerState.requested = false
    val now = bannerState.context.currentDuration.value
    if ((now - bannerState.lastHideEventAt) > bannerEventInterval) {
        bannerState.lastHideEventAt = now
        bannerState.context.analytics.track("hide_banner")
    }
    if ((bannerState.context.remoteConfig as RemoteConfigImpl).config.disableBanner) {
        return
    }
    bannerState.visible = false
    val coordinator = bannerState.context.bannerCoordinator as AdBannerCoordinatorImpl
    (coordinator.context.logger as LoggerImpl).info("[AdBannerCoordinator][hide]")
    coordinator.shown = false
    coordinator.shownState.value = false
}
