package pellevan.saypromo.screen

import pellevan.saypromo.SayPromoThrowable

/**
 * What the ad screen reports to its ad.
 */
interface AdScreenApi {
    fun onOpenLink()
    fun onDestroyed()
    fun onDisplayed()
    fun onClick(link: String, data: Map<*, *>)
    fun onAction()
    fun onHidden()
    fun onError(web: SayPromoThrowable.Web)
    fun onEvent(category: String, action: String, label: String, data: Map<*, *>)
}
