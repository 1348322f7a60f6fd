/*
 * RiiContext gathers the services the rii code needs behind one interface, which
 * SayKitDependencies implements; AppSettings is SharedPreferences under another name.
 */
package pellevan.saykit.core

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration

typealias AppSettings = SharedPreferences

interface RiiContext {
    val riiState: RiiState
    val riiActions: RiiUiController
    val logger: Logger
    val analytics: Analytics
    val appSettings: AppSettings
    val scope: CoroutineScope
    val currentDuration: CurrentDuration
    val timeDiffer: TimeDiffer
    val adProvider: AdController
    val rewardStore: RewardStore
}

interface RiiController
