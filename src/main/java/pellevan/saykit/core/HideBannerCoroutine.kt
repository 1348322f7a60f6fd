package pellevan.saykit.core

fun AdManager.hideBanner() {
    val checkResult = checkReady("hideBanner")

    if (!checkResult) {
        return
    }

    val bannerStatsApi = context.bannerState as BannerStateImpl
    // The request flag is cleared even when remote config disables banners.
    bannerStatsApi.requested = false
    val now = bannerStatsApi.context.currentDuration.value
    // hide_banner is tracked at most once per bannerEventInterval.
    if ((now - bannerStatsApi.lastHideEventAt) > bannerEventInterval) {
        bannerStatsApi.lastHideEventAt = now
        bannerStatsApi.context.analytics.track("hide_banner")
    }
    if ((bannerStatsApi.context.remoteConfig as RemoteConfigImpl).config.disableBanner) {
        return
    }
    bannerStatsApi.visible = false
    val coordinator = bannerStatsApi.context.bannerCoordinator as AdBannerCoordinatorImpl
    (coordinator.context.logger as LoggerImpl).info("[AdBannerCoordinator][hide]")
    coordinator.shown = false
    coordinator.shownState.value = false
}
