package pellevan.saypromo.manager

import pellevan.saypromo.screen.AdScreenApi

/**
 * Holds what the ad screen shows, for one ad at a time.
 */
object AdScreenDataManager {

    class Data(
        val api: AdScreenApi,
        val contentSource: ContentSource,
        val creativeSettingsJson: String,
        val templateSettingsJson: String
    )

    @Volatile
    var data: Data? = null
        private set

    /**
     * Returns false, keeping the held data, while another ad's data is held.
     */
    @Synchronized
    fun set(
        api: AdScreenApi,
        contentSource: ContentSource,
        creativeSettingsJson: String,
        templateSettingsJson: String
    ): Boolean {
        if (data != null) return false
        data = Data(api, contentSource, creativeSettingsJson, templateSettingsJson)
        return true
    }

    @Synchronized
    fun clear() {
        data = null
    }
}
