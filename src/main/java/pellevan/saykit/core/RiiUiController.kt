/*
 * Turns rii requests and notifications into events on one shared flow that the game's UI collects.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

interface RiiUiController {
    suspend fun notifyShown(type: RiiUiType)
    suspend fun notifyNotShown(reason: RiiNotShownReason)
}

/**
 * Hands rii requests and notifications to the game's UI, which collects [events] and answers
 * with RiiManager.handleAction.
 */
class RiiUiControllerImpl(val context: SayKitDependencies) : RiiUiController {

    sealed interface Event {
        data class Request(val type: String, val rewardValue: Long, val title: String) : Event
        data class Shown(val type: RiiUiType) : Event
        data class NotShown(val reason: RiiNotShownReason) : Event
        data class RewardClaimed(val rewardId: String) : Event
    }

    /**
     * Made with no replay and no buffer, so each emit suspends until every current collector has
     * taken the event. An event emitted while nobody collects is dropped, which is why the tests
     * start collecting and idle before any request.
     */
    private val mutableEvents = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = mutableEvents

    suspend fun requestRiiUi(type: String, rewardValue: Long, rewardPlacementTitle: String) =
        mutableEvents.emit(Event.Request(type, rewardValue, rewardPlacementTitle))

    override suspend fun notifyShown(type: RiiUiType) = mutableEvents.emit(Event.Shown(type))

    override suspend fun notifyNotShown(reason: RiiNotShownReason) =
        mutableEvents.emit(Event.NotShown(reason))

    suspend fun notifyRewardClaimed(rewardId: String) =
        mutableEvents.emit(Event.RewardClaimed(rewardId))
}
