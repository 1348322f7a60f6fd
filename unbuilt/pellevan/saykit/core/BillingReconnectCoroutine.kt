/*
 * Retries the billing connection with exponential backoff until the owner's state settles on
 * BillingConnected or the scope is cancelled. Each round waits, calls connect on the background
 * context, then suspends until the state leaves BillingConnecting.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

suspend fun CoroutineScope.startReconnectionLoop(
    owner: GoogleBillingApi
) {
    var reconnectRetry = 1

    while (isActive) {
        if (reconnectRetry < 8) {
            reconnectRetry++
        }
        // reconnectRetry is raised before use and capped at 8, so the first delay is 4 s and later
        // delays double up to 256 s.
        val duration = 2.0.pow(reconnectRetry).toInt().seconds
        owner.context.logger.log("GoogleBillingApi", "startReconnectionLoop", "delay=$duration")
        delay(duration)

        withContext((owner.context.coroutineContexts as CoroutineContextsImpl).background.value) {
            owner.connect()
        }
        val purchaseState = owner.state.first { it !is BillingConnecting }
        if (purchaseState is BillingConnected) {
            break
        }
    }
}
