/*
 * Single-method callbacks the kit runs when an interstitial or a rewarded ad closes.
 */
package pellevan.saykit

fun interface SayKitInterstitialClosedCallback {
    fun invoke()
}

fun interface SayKitRewardedClosedCallback {
    fun invoke(completed: Boolean)
}
