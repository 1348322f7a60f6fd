/*
 * Carries a failed load's error, elapsed time, fetch flags and extra data as a LoadResult.
 */
package pellevan.saykit.core

import kotlin.time.Duration

data class LoadFailed(
    val error: LoadError,
    val loadingTime: Duration,
    val isFetchCompleted: Boolean,
    val isLiveFetch: Boolean,
    val extra: LoadExtra
) : LoadResult
