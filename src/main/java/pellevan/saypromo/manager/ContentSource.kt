/*
 * Tags ad content as a storage resource id or an asset path.
 */
package pellevan.saypromo.manager

sealed interface ContentSource {
    data class Storage(val resourceId: String) : ContentSource
    data class Assets(val assetPath: String) : ContentSource
}
