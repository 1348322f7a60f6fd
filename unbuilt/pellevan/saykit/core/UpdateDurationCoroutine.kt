/*
 * Reads the current duration on the calling context, then saves it on the background context.
 */
package pellevan.saykit.core

import kotlinx.coroutines.withContext

suspend fun DurationUpdater.updateDuration() {
    val now = context.currentDuration.value
    withContext((context.coroutineContexts as CoroutineContextsImpl).background.value) {
        saveDuration(now)
    }
}
