/*
 * Measures how much time has passed since an earlier CurrentDuration reading.
 */
package pellevan.shared.common

import kotlin.time.Duration
import pellevan.shared.platform.CurrentDuration

class TimeDiffer(private val currentDuration: CurrentDuration) {
    fun getDiff(since: Duration): Duration = currentDuration.value - since
}
