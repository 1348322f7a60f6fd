/*
 * Singleton entry point that validates and trims inputs, starts catalogue initialization with
 * caching on unless disabled, holds one optional event listener in a shared field, and opens the
 * catalogue screen with placement and params passed as intent extras.
 */
package pellevan.shared.platform

import android.content.Context
import android.content.Intent
import pellevan.shared.catalogue.CatalogueInitializer
import pellevan.shared.activity.PelleVanCatalogueActivity
import pellevan.shared.util.getTrimOrNullIfBlank

object CatalogueManager {

    /**
     * Only one listener is held; a new one replaces the old, and null clears it.
     */
    private var eventCallback: EventCallback? = null

    interface EventCallback {
        fun onEvent(name: String, extra1: String)
    }

    @JvmStatic
    fun getEventCallback(): EventCallback? {
        return eventCallback
    }

    @JvmStatic
    fun init(context: Context, url: String, disableCache: Boolean) {
        val trimmedUrl = url.getTrimOrNullIfBlank() ?: throw IllegalArgumentException("url is null or blank")

        try {
            // The flag is inverted, so disableCache=true passes false.
            CatalogueInitializer.initialize(context, trimmedUrl, !disableCache)
        } catch (t: Throwable) {
            // initialization failures are ignored
        }
    }

    @JvmStatic
    fun setEventCallback(callback: EventCallback?) {
        this.eventCallback = callback
    }

    @JvmStatic
    fun show(context: Context, placement: String, params: String?) {
        val trimmedPlacement = placement.getTrimOrNullIfBlank() ?: throw IllegalArgumentException("placement is null or blank")

        // Blank params become null instead of throwing.
        val trimmedParams = params.getTrimOrNullIfBlank()

        val activityIntent = Intent(context, PelleVanCatalogueActivity::class.java)
        activityIntent.putExtra("key_params", trimmedParams)
        activityIntent.putExtra("key_placement", trimmedPlacement)
        // Needed so startActivity works when the context is not an Activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(activityIntent)
    }

}
