/*
 * Public side of the offline ad. The game shows, hides, resumes and pauses the ad while watching
 * its event stream. The file also holds the mode and video-length settings, the web error type,
 * and a factory that gives each new ad the shared AdScreenDataManager.
 */
package pellevan.saypromo

import android.app.Activity
import kotlinx.coroutines.flow.SharedFlow
import pellevan.saypromo.manager.AdScreenDataManager
import pellevan.saypromo.offline.OfflineAd
import pellevan.saypromo.offline.SayPromoOfflineAdImpl

/**
 * An ad that plays from the bundled page, with no network, in the ad screen.
 */
interface SayPromoOfflineAd {
    val events: SharedFlow<Event>

    fun show(activity: Activity)
    fun hide()
    fun resume()
    fun pause()

    sealed interface Event {
        data class Error(val throwable: Throwable) : Event
        data object Displayed : Event
        data object Click : Event
        data object Action : Event
        data object Hidden : Event
        data object Destroyed : Event
    }
}

enum class SayPromoOfflineAdMode { Simple, Interactive }

data class SayPromoOfflineAdParams(
    val mode: SayPromoOfflineAdMode,
    val videoDurationSeconds: Int
)

sealed class SayPromoThrowable(message: String) : Throwable(message) {
    class Web(message: String) : SayPromoThrowable(message)
}

/**
 * Ads from separate calls all share that one manager object, which holds data for only one ad at a
 * time.
 */
fun createOfflineAd(params: SayPromoOfflineAdParams): SayPromoOfflineAd = SayPromoOfflineAdImpl(
    object : OfflineAd.Dependencies {
        override val adScreenDataManager = AdScreenDataManager
    },
    params
)
