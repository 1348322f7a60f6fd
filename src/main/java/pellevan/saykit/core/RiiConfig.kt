/*
 * Reads the rii remote config as thin views over JSON that parse nothing ahead of time. RiiConfig
 * holds the global limits and finds a RiiPlacement by name; a placement yields its popup settings
 * and its RiiReward; a lootbox reward holds weighted child rewards. Absent keys give the JSON opt
 * defaults of zero, false or an empty string rather than errors. The enums carry the values
 * exchanged with the UI and analytics, and PendingRii keeps an offer until the player answers it.
 */
package pellevan.saykit.core

import org.json.JSONObject
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback

fun Int.asBoolean(): Boolean = this != 0

interface RiiState

class RiiStateImpl : RiiState {
    var config: RiiConfig? = null
    var forcePopup: Boolean = false
}

/**
 * The rii part of the remote config.
 */
class RiiConfig(private val json: JSONObject) {
    /**
     * Null when the key is absent, so a missing key can be told apart from an explicit 0.
     */
    fun disabled(): Int? = if (json.has("disabled")) json.optInt("disabled") else null

    /**
     * Null for a null place, for a config without placements, or for a place name with no entry.
     */
    fun placement(place: String?): RiiPlacement? =
        place?.let { json.optJSONObject("placements")?.optJSONObject(it) }?.let(::RiiPlacement)

    fun cpmRatio(): Double = json.optDouble("cpm_ratio", 1.0)

    fun showLimit(): Int = json.optInt("show_limit")

    fun timeoutSeconds(): Long = json.optLong("timeout_seconds")
}

class RiiPlacement(private val json: JSONObject) {
    fun popupInterval(): Int = json.optInt("popup_interval")

    fun popupFirst(): Boolean = json.optBoolean("popup_first")

    /**
     * A placement with no reward object gives an empty reward whose amount is 0.
     */
    fun reward(): RiiReward = RiiReward(json.optJSONObject("reward") ?: JSONObject())

    fun rewardAmount(): Long = reward().amount()

    fun title(): String = json.optString("title")
}

class RiiReward(private val json: JSONObject) {
    constructor(amount: Long) : this(JSONObject().put("amount", amount))

    fun type(): RiiRewardType =
        if (json.optString("type") == "lootbox") RiiRewardType.Lootbox else RiiRewardType.Currency

    fun items(): List<RiiReward>? = json.optJSONArray("items")?.let { items ->
        List(items.length()) { RiiReward(items.getJSONObject(it)) }
    }

    fun weight(): Int? = if (json.has("weight")) json.optInt("weight") else null

    fun amount(): Long = json.optLong("amount")

    fun rewardId(): String = json.optString("reward_id")
}

enum class RiiRewardType { Currency, Lootbox }

enum class RiiNotShownReason(val reason: String) {
    NoFill("no_fill"),
    NoInterstitial("no_interstitial"),
    NoReward("no_reward"),
    CpmCompare("cpm_compare"),
    ShowLimit("show_limit"),
    TimeoutLimit("timeout_limit")
}

enum class RiiUiType(val type: String) {
    Popup("popup"),
    Icon("icon")
}

enum class RiiAction(val id: Int) {
    POP_UP_SHOWN(0),
    TIMEOUT(1),
    REGULAR_CLICK(2),
    PREMIUM_CLICK(3)
}

data class PendingRii(
    val place: String?,
    val timeout: Long,
    val reward: RiiReward,
    val interstitialCallback: SayKitInterstitialClosedCallback?,
    val rewardedCallback: SayKitRewardedClosedCallback?
)
