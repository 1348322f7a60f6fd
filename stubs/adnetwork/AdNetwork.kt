// Stand-in for the ad network (an ad service, not rebuilt): it holds the ads loaded into it and
// shows one by removing it and calling its close listener at once. Every shown ad counts as
// completed.
package adnetwork

class AdNetwork {
    class Ad(val format: String, val revenue: Double)

    var initialized = false
        private set
    private val ads = mutableListOf<Ad>()

    fun initialize() {
        initialized = true
    }

    fun load(format: String, revenue: Double) {
        ads += Ad(format, revenue)
    }

    fun loaded(format: String): List<Ad> = ads.filter { it.format == format }

    fun show(format: String, onClosed: (completed: Boolean) -> Unit): Boolean {
        val ad = ads.firstOrNull { it.format == format } ?: return false
        ads -= ad
        onClosed(true)
        return true
    }
}
