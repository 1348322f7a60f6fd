/*
 * Joins ad screen callbacks with the public offline ad, accepts an activity controller, and
 * requires an ad screen data manager.
 */
package pellevan.saypromo.offline

import pellevan.saypromo.SayPromoOfflineAd
import pellevan.saypromo.manager.AdScreenDataManager
import pellevan.saypromo.screen.AdScreenApi

internal interface OfflineAd : AdScreenApi, SayPromoOfflineAd {

    fun setActivityController(activityController: OfflineAdActivityController)

    interface Dependencies {
        val adScreenDataManager: AdScreenDataManager
    }
}
