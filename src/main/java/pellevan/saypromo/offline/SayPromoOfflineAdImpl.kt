/*
 * Shows a bundled offline ad. show hands this object, an asset page and two JSON settings strings
 * to the ad screen data manager, then starts the ad activity. Screen callbacks and hide become
 * events on a shared flow. A displayed flag, guarded by synchronized methods, gates each method
 * that emits an event. Whichever of hide, onHidden, onDestroyed or onError runs first clears the
 * manager, drops the controller and emits the one closing event.
 */
package pellevan.saypromo.offline

import android.app.Activity
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject
import pellevan.saypromo.SayPromoOfflineAd
import pellevan.saypromo.SayPromoOfflineAdMode
import pellevan.saypromo.SayPromoOfflineAdParams
import pellevan.saypromo.SayPromoThrowable
import pellevan.saypromo.manager.ContentSource
import pellevan.saypromo.screen.createAdActivityIntent

internal class SayPromoOfflineAdImpl(
    dependencies: OfflineAd.Dependencies,
    private val params: SayPromoOfflineAdParams
) : OfflineAd, OfflineAd.Dependencies by dependencies {

    /**
     * The extra slot with DROP_OLDEST means tryEmit never fails; a slow collector loses the oldest
     * event, and events emitted with no collector are lost because there is no replay.
     */
    override val events = MutableSharedFlow<SayPromoOfflineAd.Event>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Null until setActivityController is called and again after cleanup, so hide, resume and
     * pause then skip the controller.
     */
    private var activityController: OfflineAdActivityController? = null

    private val offlineAdMode get() = params.mode

    /**
     * Set at the start of show and cleared by the first closing path, so a second show returns
     * early and late callbacks do nothing.
     */
    private var displayed = false
    override fun setActivityController(activityController: OfflineAdActivityController) {
        this.activityController = activityController
    }

    @Synchronized
    override fun show(activity: Activity) {
        if (displayed) return
        displayed = true

        // This object is passed as the callback target that the ad screen reports back to.
        val result = adScreenDataManager.set(
            api = this,
            contentSource = ContentSource.Assets(
                assetPath = "offline/index.html"
            ),
            creativeSettingsJson = creativeSettingsJson(),
            templateSettingsJson = templateSettingsJson()
        )
        // When set returns false, no activity starts, this ad is not displayed and an Error event
        // is emitted instead.
        if (result) {
            activity.startActivity(createAdActivityIntent(activity))
        } else {
            displayed = false
            events.tryEmit(SayPromoOfflineAd.Event.Error(IllegalStateException("Ad already displayed")))
        }
    }

    @Synchronized
    override fun hide() {
        if (!displayed) return
        displayed = false
        // Runs before cleanupState because cleanup sets the controller to null.
        activityController?.hide()
        cleanupState()
        // A later onHidden from the screen returns early since displayed is already false, so
        // Hidden is emitted only once.
        events.tryEmit(SayPromoOfflineAd.Event.Hidden)
    }

    /**
     * Not synchronized or gated by displayed; it only forwards to an attached controller.
     */
    override fun resume() {
        activityController?.resume()
    }

    override fun pause() {
        activityController?.pause()
    }

    @Synchronized
    override fun onOpenLink() {
        if (!displayed) return
        events.tryEmit(SayPromoOfflineAd.Event.Click)
    }

    @Synchronized
    override fun onDestroyed() {
        if (!displayed) return
        // Ends the display like onHidden, but reports Destroyed instead.
        displayed = false
        cleanupState()
        events.tryEmit(SayPromoOfflineAd.Event.Destroyed)
    }

    @Synchronized
    override fun onDisplayed() {
        if (!displayed) return
        events.tryEmit(SayPromoOfflineAd.Event.Displayed)
    }

    /**
     * Emits nothing; Click events come only from onOpenLink.
     */
    override fun onClick(link: String, data: Map<*, *>) = Unit

    @Synchronized
    override fun onAction() {
        if (!displayed) return
        events.tryEmit(SayPromoOfflineAd.Event.Action)
    }

    @Synchronized
    override fun onHidden() {
        if (!displayed) return
        displayed = false
        cleanupState()
        events.tryEmit(SayPromoOfflineAd.Event.Hidden)
    }

    @Synchronized
    override fun onError(web: SayPromoThrowable.Web) {
        if (!displayed) return
        displayed = false
        cleanupState()
        events.tryEmit(SayPromoOfflineAd.Event.Error(web))
    }

    override fun onEvent(
        category: String,
        action: String,
        label: String,
        data: Map<*, *>
    ) = Unit

    /**
     * Fixed screen settings; only videoTimer varies, so a videoDurationSeconds of 15 gives
     * "videoTimer":15.
     */
    private fun creativeSettingsJson(): String = JSONObject()
        .put("disabled", false)
        .put("videoTimer", params.videoDurationSeconds)
        .put("showTimer", false)
        .put("videoClosePosition", "left")
        .put("videoCloseButtonSize", 28)
        .put("videoEndedBehaviour", 0)
        .put("htmlClosePosition", "right")
        .put("htmlCloseButtonSize", 28)
        .put("getButtonSplash", JSONObject()
            .put("closePosition", "")
            .put("closeButtonSize", 0)
            .put("skipAfter", 0)
        ).toString()

    private fun templateSettingsJson(): String {
        // The when is used as an expression without else, so adding a mode fails to compile until
        // it gets an end card here.
        val endcardPath = when (offlineAdMode) {
            SayPromoOfflineAdMode.Simple -> "./resources/playable_empty.html"
            SayPromoOfflineAdMode.Interactive -> "./resources/playable_buttons.html"
        }
        return JSONObject()
            .put("platform", "android")
            .put("videoPath", "./resources/video.mp4")
            .put("endcardPath", endcardPath)
            .put("storeSettings", JSONObject()
                .put("resultUrl", "https://studio.example/")
            ).toString()
    }

    /**
     * Shared by all closing paths; the callers reset displayed themselves before calling it.
     */
    private fun cleanupState() {
        adScreenDataManager.clear()
        activityController = null
    }
}
