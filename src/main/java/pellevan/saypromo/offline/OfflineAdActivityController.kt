/*
 * Lets an ad hide, resume or pause the screen that shows it.
 */
package pellevan.saypromo.offline

interface OfflineAdActivityController {
    fun hide()
    fun resume()
    fun pause()
}
