package pellevan.shared.platform

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Time since boot, which keeps counting while the app sleeps and never goes back.
 */
class CurrentDuration {
    val value: Duration
        get() = SystemClock.elapsedRealtime().milliseconds
}
