/*
 * Writes log lines through Android's Log under one tag. AnalyticsImpl turns each tracked event
 * into an info line in that same log, and the tests read events back from there.
 */
package pellevan.saykit.core

import android.util.Log

interface Logger

class LoggerImpl : Logger {
    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    private companion object {
        const val TAG = "SayKit"
    }
}

interface Analytics {
    fun track(event: String, value: Long? = null, param: String? = null)
}

/**
 * Hands each event to the logger; no analytics server is in scope.
 */
class AnalyticsImpl(private val logger: LoggerImpl) : Analytics {
    override fun track(event: String, value: Long?, param: String?) {
        logger.info("[Analytics] event=$event value=$value param=$param")
    }
}
