/*
 * Keeps the catalogue URL and cache flag for the catalogue screen; each initialize call replaces
 * the previous state.
 */
package pellevan.shared.catalogue

import android.content.Context

object CatalogueInitializer {

    data class State(val url: String, val enableCache: Boolean)

    /**
     * What initialize set; null before.
     */
    @Volatile
    var state: State? = null

    fun initialize(context: Context, url: String, enableCache: Boolean) {
        state = State(url, enableCache)
    }
}
